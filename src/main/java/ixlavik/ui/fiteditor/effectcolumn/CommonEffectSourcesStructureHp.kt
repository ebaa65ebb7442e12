/*
 * Composable invoke operator returns the structure hp property from the fit's defenses, with no
 * filtering.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesStructureHp {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.defenses.structure.hp
    }
}

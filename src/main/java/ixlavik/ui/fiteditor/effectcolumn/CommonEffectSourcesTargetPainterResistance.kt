/*
 * Composable invoke operator returns the fit's electronic-warfare target painter resistance
 * property directly, taking no affected-property set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetPainterResistance {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.electronicWarfare.targetPainterResistance
    }
}

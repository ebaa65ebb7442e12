/*
 * Reaches the shield HP through the fit's defenses, returning it unconditionally rather than
 * matching it against a set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's shield HP property. */
internal object CommonEffectSourcesShieldHp {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.defenses.shield.hp
    }
}

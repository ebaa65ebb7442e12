/*
 * Composable invoke operator returns the fit's electronic-warfare weapon disruption resistance
 * property directly, consulting no module list or affected set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesWeaponDisruptionResistance {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.electronicWarfare.weaponDisruptionResistance
    }
}

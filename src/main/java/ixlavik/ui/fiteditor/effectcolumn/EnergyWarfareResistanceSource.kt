/*
 * Returns the fit's energy neutralization resistance property as an effect column's source
 * attribute, without any checks.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object EnergyWarfareResistanceSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.electronicWarfare.energyNeutralizationResistance
}

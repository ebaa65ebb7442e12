/*
 * Scales a module's neutralized energy by the fit's neutralization resistance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesProjectedEnergyNeutralized {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        // Null when the module has no neutralized amount; otherwise, for example, 600 × 0.7 gives
        // 420.
        return module.energyNeutralized?.let { energyNeutralized ->
            energyNeutralized.value * fit.electronicWarfare.energyNeutralizationResistance.value
        }
    }
}

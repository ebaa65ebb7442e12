/*
 * Scales a module's per-second neutralized energy by the fit's neutralization resistance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesProjectedEnergyNeutralizedPerSecond {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        // The per-second figure is a plain Double, so no .value is read; for example, 50 × 0.8
        // gives 40, and null stays null.
        return module.energyNeutralizedPerSecond?.let { energyNeutralizedPerSecond ->
            energyNeutralizedPerSecond * fit.electronicWarfare.energyNeutralizationResistance.value
        }
    }
}

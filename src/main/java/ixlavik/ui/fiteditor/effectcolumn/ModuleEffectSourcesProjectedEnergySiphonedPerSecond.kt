/*
 * Scales a module's per-second transferred energy by the fit's energy neutralization resistance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesProjectedEnergySiphonedPerSecond {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        // The per-second figure is a plain Double multiplied directly; for example, 20 × 0.9 gives
        // 18, and null stays null.
        return module.energyTransferredPerSecond?.let { energyTransferredPerSecond ->
            energyTransferredPerSecond * fit.electronicWarfare.energyNeutralizationResistance.value
        }
    }
}

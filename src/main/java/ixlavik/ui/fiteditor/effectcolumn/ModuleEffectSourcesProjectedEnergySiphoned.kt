/*
 * Scales a module's transferred energy by the fit's energy neutralization resistance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesProjectedEnergySiphoned {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        // Null when the module transfers nothing; otherwise, for example, 200 × 0.5 gives 100.
        return module.energyTransferred?.let { energyTransferred ->
            energyTransferred.value * fit.electronicWarfare.energyNeutralizationResistance.value
        }
    }
}

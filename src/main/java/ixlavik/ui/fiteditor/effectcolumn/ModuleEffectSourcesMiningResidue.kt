/*
 * Returns the module's miningInfo as is, the same value that ModuleEffectSourcesMiningInfo yields
 * for that module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ModuleEffectSourcesMiningResidue {
    @Composable
    operator fun invoke(fit: Fit, module: Module): MiningInfo? {
        return module.miningInfo
    }
}

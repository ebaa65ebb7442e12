/*
 * Returns the module's raw per-second shield HP boost with no conversion to effective HP, and
 * passes a null through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ShieldHpBoostRate {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        return module.shieldHpBoostedPerSecond
    }
}

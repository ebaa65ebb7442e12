/*
 * Unwraps the value of the module's per-activation shield HP boost as raw HP, and yields null when
 * there is no boost.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ShieldHpBoostedPerActivation {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        return module.shieldHpBoosted?.value
    }
}

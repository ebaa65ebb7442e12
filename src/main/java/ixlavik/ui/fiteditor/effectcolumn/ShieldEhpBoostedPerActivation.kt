/*
 * Converts the value of the module's per-activation shield HP boost to effective HP through the
 * fit's shield defenses, or returns null when there is no boost.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ShieldEhpBoostedPerActivation {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        val shield = fit.defenses.shield
        return module.shieldHpBoosted?.let { shield.toEhp(it.value) }
    }
}

/*
 * Converts the module's per-second shield HP boost to effective HP through the fit's shield
 * defenses; a module without a rate yields null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ShieldEhpBoostRate {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        val shield = fit.defenses.shield
        return module.shieldHpBoostedPerSecond?.let { shield.toEhp(it) }
    }
}

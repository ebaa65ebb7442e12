/*
 * Returns the yield multiplier of the first module's loaded charge found in the affected set;
 * uncharged modules are skipped, else null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MercoxitMiningYieldSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge?.specializationAsteroidYieldMultiplier?.takeIf { it in affectedProperties }
        }
}

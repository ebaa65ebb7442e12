/*
 * Returns the mining amount property of the first fitted module whose property appears in the
 * affected set, or null when none does.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MiningAmountSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.miningAmount.takeIf { it in affectedProperties }
        }
}

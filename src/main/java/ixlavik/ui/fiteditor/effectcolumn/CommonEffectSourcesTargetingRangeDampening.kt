package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetingRangeDampening {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // First module whose property is among the affected ones; every module type is considered
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val property = with(IxlavikContext.eveData) {
                // Needs eveData as receiver to resolve on a module.
                module.targetingRangeBonus
            }
            // Absent or unaffected bonuses skip the module; with no match the result is null.
            property.takeIf { it in affectedProperties }
        }
    }
}

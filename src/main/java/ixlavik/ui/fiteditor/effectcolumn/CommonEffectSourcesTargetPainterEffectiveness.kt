package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetPainterEffectiveness {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // First module whose property is among the affected ones; every module type is considered
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val property = with(IxlavikContext.eveData) {
                // Resolved through the eveData receiver, like the other module bonuses.
                module.signatureRadiusBonus
            }
            // Absent or unaffected values move on to the next module; null when none match.
            property.takeIf { it in affectedProperties }
        }
    }
}

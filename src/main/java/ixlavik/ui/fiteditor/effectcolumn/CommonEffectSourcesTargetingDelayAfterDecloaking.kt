package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetingDelayAfterDecloaking {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // First module whose property is among the affected ones; every module type is considered
        return fit.modules.all.firstNotNullOfOrNull { module ->
            val property = with(IxlavikContext.eveData) {
                // Resolved within the eveData receiver scope.
                module.decloakTargetingDelay
            }
            // A null or unaffected property skips to the next module; no match returns null.
            property.takeIf { it in affectedProperties }
        }
    }
}

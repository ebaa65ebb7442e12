/*
 * Composable invoke operator scans all fitted modules in order and returns the first module bonus
 * found in the affected set, else null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesWeaponDisruptorEffectiveness {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // First module whose property is among the affected ones; every module type is considered
        return fit.modules.all.firstNotNullOfOrNull { module ->
            with(IxlavikContext.eveData) {
                // Only each module's first non-null bonus here is tested, so a module with an
                // optimal range bonus is skipped even if its falloff bonus is affected.
                module.optimalRangeBonus
                    ?: module.falloffBonus
                    ?: module.trackingSpeedBonus
                    ?: module.missileVelocityBonus
                    ?: module.missileFlightTimeBonus
                    ?: module.explosionVelocityBonus
                    ?: module.explosionRadiusBonus
            }.takeIf { it in affectedProperties }
        }
    }
}

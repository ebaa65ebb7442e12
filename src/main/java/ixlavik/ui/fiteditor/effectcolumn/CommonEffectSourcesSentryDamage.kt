package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the damage multiplier property of the first drone group whose property is among
 * [affectedProperties], or `null` if there is none. Drone groups without the property are
 * skipped.
 */
internal object CommonEffectSourcesSentryDamage {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (droneGroup in fit.drones.all) {
            // A drone group without a damage multiplier is skipped; the first remaining group in
            // fit.drones.all order whose multiplier is affected is returned.
            val property = droneGroup.damageMultiplier ?: continue
            if (affectedProperties.contains(property)) {
                return property
            }
        }
        return null
    }
}

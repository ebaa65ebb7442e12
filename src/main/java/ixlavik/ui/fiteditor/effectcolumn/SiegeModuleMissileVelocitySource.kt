package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the missile velocity property of the first charge loaded into a module of [fit]
 * that is among [affectedProperties].
 * Returns null if there is no such property.
 */
@Composable
internal fun siegeModuleMissileVelocitySource(
    fit: Fit,
    affectedProperties: Set<AttributeProperty<*>>,
): AttributeProperty<*>? =
    fit.modules.all.firstNotNullOfOrNull { module ->
        val charge = module.loadedCharge ?: return@firstNotNullOfOrNull null
        // Charges with no missile velocity are skipped, like modules with no charge; the first
        // property found in the set is returned.
        val property = charge.missileVelocity ?: return@firstNotNullOfOrNull null
        if (property in affectedProperties) property else null
    }

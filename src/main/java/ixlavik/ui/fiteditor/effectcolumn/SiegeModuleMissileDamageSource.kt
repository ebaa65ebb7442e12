package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the EM volley damage property of the first charge loaded into a module of [fit]
 * that is among [affectedProperties].
 * Returns null if there is no such property.
 */
@Composable
internal fun siegeModuleMissileDamageSource(
    fit: Fit,
    affectedProperties: Set<AttributeProperty<*>>,
): AttributeProperty<*>? =
    fit.modules.all.firstNotNullOfOrNull { module ->
        val charge = module.loadedCharge ?: return@firstNotNullOfOrNull null
        // Only the EM entry is looked at; a charge with no EM volley damage is skipped, and the
        // search moves on to the next module.
        val property = charge.volleyDamageByType[DamageType.EM] ?: return@firstNotNullOfOrNull null
        if (property in affectedProperties) property else null
    }

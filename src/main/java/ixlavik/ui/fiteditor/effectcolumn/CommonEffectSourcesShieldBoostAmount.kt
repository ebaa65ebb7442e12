package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isShieldBoosterInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the boosted shield HP property of the first fitted shield booster (ancillary ones
 * included) whose property is among [affectedProperties], or `null` if there is none.
 */
internal object CommonEffectSourcesShieldBoostAmount {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val eveData = IxlavikContext.eveData
            // Only shield boosters contribute; other modules yield no property
            val property = if (eveData.isShieldBoosterInclAncillary(module.type))
                module.shieldHpBoosted
            else
                null
            // For any other module the property is null, and the set holds only non-null elements,
            // so such a module never matches and the loop moves on.
            if (property in affectedProperties) {
                return property
            }
        }
        return null
    }
}

/*
 * Decides whether the fit's shield HP should appear: each selector picks one property from a
 * module, and shield HP is returned once any module's selected property is in the affected set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

class ShieldHpIfAnyEffectPresent(
    val propertySelectors: Array<(Module) -> AttributeProperty<*>>
) {
    /**
     * Returns the fit's shield HP if any selected module property is among the affected properties;
     * `null` otherwise.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>)
            : AttributeProperty<*>? {
        // True only if no selector, on any module, yields an affected property, so an empty
        // selector array or a fit with no modules gives null. Example: two selectors and three
        // modules need up to six membership checks, and the first hit stops both loops.
        val containsNone = propertySelectors.all { selectProperty ->
            val containsThisProperty = fit.modules.all.any { module ->
                val selectedProperty = selectProperty(module)
                selectedProperty in affectedProperties
            }
            !containsThisProperty
        }
        return if(containsNone) {
             null
        } else {
            fit.defenses.shield.hp
        }
    }
}

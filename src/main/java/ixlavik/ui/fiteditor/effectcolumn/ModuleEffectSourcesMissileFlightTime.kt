/*
 * Returns the charge's missileFlightTime attribute property as is; a null from the charge passes
 * straight through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

object ModuleEffectSourcesMissileFlightTime {
    @Composable
    operator fun invoke(charge: Charge): AttributeProperty<Double>? {
        return charge.missileFlightTime
    }
}

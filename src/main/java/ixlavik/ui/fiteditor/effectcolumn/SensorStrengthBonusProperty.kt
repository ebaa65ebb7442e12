/*
 * Returns the module's sensor strength bonus for the first declared SensorType; bonuses for the
 * other sensor types are never read.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object SensorStrengthBonusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? {
        return module.sensorStrengthBonus[SensorType.entries.first()]
    }
}

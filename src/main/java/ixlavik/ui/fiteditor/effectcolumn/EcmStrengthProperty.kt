/*
 * Reads one sensor type's jam strength from a module and yields its plain Double value for
 * display, not the property object.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

class EcmStrengthProperty(private val sensorType: SensorType) {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? {
        // Null when the module has no entry for this sensor type, and the safe call then makes the
        // result null too.
        val jamStrength = module.ecmStrength[sensorType]
        return jamStrength?.value
    }
}

/*
 * Reads the sensor strength held under the fit's targeting sensors and returns it without any
 * affected-property filtering.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's sensor strength property. */
internal object CommonEffectSourcesSensorStrength {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.targeting.sensors.strength
    }
}

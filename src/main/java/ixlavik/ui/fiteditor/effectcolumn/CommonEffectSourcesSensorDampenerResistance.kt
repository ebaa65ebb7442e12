/*
 * Fetches one fit-wide property directly, taking no set of affected properties and looping over no
 * modules, unlike the scanning lookups.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's sensor dampener resistance property. */
internal object CommonEffectSourcesSensorDampenerResistance {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.electronicWarfare.sensorDampenerResistance
    }
}

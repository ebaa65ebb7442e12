/*
 * Looks up the speed limit under the fit's propulsion, handing it back unfiltered whatever
 * properties an effect touches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the fit's speed limit property. */
internal object CommonEffectSourcesSpeedLimit {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.propulsion.speedLimit
    }
}

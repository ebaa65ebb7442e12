/*
 * Returns the ship's remote assistance effectiveness property with no conditions, so the result is
 * never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object RemoteAssistanceEffectivenessOnSelfSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.ship.remoteAssistanceEffectiveness
    }
}

/*
 * Composable invoke operator returns the warp speed property of the fit's ship, with no filtering.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesWarpSpeed {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.ship.warpSpeed
    }
}

/*
 * Supplies the ship's maximum locked targets property as an effect's source attribute, without any
 * conditions.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MaxLockedTargetsSource {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> =
        fit.ship.maxLockedTargets
}

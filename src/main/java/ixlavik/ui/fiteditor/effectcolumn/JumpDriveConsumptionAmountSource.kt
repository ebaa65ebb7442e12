/*
 * Always returns the ship's jump drive consumption amount property as the effect source.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object JumpDriveConsumptionAmountSource {
    /**
     * The affected-property set is accepted but never consulted.
     */
    @Composable
    operator fun invoke(fit: Fit, @Suppress("UNUSED_PARAMETER") affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*> =
        fit.ship.jumpDriveConsumptionAmount
}

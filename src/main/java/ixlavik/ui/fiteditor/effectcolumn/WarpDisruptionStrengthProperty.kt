/*
 * Composable getter that returns the module's warp disruption strength as an integer-valued
 * property object for the column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object WarpDisruptionStrengthProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Int> = module.warpDisruptionStrength
}

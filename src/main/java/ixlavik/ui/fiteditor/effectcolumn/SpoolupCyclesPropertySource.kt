/*
 * Yields module.spoolupCycles as an AttributeProperty<Double> rather than a bare value; null
 * passes through unchanged.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun spoolupCyclesPropertySource(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? =
    module.spoolupCycles

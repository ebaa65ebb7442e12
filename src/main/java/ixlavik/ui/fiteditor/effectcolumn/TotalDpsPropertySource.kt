/*
 * Yields module.dps as a bare Double, not a property; null passes through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun totalDpsPropertySource(
    fit: Fit,
    module: Module,
): Double? =
    module.dps

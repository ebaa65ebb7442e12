/*
 * Yields module.volleyDamage as a bare Double, not a property; null passes through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun totalVolleyDamagePropertySource(
    fit: Fit,
    module: Module,
): Double? =
    module.volleyDamage

package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Module speed factor bonus. */
@Composable
internal fun speedFactorPropertySource(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? =
    module.speedFactorBonus

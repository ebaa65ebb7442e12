package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Module tracking speed bonus. */
@Composable
internal fun trackingSpeedBonusPropertySource(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? =
    module.trackingSpeedBonus

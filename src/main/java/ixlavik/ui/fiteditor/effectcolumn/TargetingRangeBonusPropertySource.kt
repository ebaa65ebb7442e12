package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Module targeting range bonus. */
@Composable
internal fun targetingRangeBonusPropertySource(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? =
    module.targetingRangeBonus

package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Module signature radius bonus. */
@Composable
internal fun signatureRadiusBonusPropertySource(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? =
    module.signatureRadiusBonus

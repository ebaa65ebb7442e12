package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// SignatureRadiusMultiplier (backing: signatureRadiusMultiplier)
internal val SIGNATURE_RADIUS_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.signatureRadiusMultiplier }

package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// MaxVelocityMultiplier (backing: maxVelocityMultiplier)
internal val MAX_VELOCITY_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.maxVelocityMultiplier }

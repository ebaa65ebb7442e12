package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// MissileVelocityMultiplier (backing: missileVelocityMultiplier)
internal val MISSILE_VELOCITY_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.missileVelocityMultiplier }

package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// MaxVelocityBonus (backing: maxVelocityBonus)
internal val MAX_VELOCITY_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.maxVelocityBonus }

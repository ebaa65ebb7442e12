package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// ShieldHpMultiplier (backing: shieldHitpointsMultiplier)
internal val SHIELD_HP_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.shieldHitpointsMultiplier }

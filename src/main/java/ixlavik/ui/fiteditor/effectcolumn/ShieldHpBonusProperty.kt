package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// ShieldHpBonus (backing: shieldHitpointsBonus)
internal val SHIELD_HP_BONUS_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.shieldHitpointsBonus }

package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// ShieldResistancesMultiplier (backing: shieldResistanceBonus, EM entry)
internal val SHIELD_RESISTANCES_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.shieldResistanceBonus[DamageType.EM] }

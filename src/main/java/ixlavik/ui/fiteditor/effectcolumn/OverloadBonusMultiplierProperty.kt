package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// OverloadBonusMultiplier (backing: overloadBonusMultiplier)
internal val OVERLOAD_BONUS_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.overloadBonusMultiplier }

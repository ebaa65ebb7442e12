package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// NeutAmountMultiplier (backing: energyWarfareStrengthMultiplier)
internal val NEUT_AMOUNT_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.energyWarfareStrengthMultiplier }

package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// RemoteArmorRepairAmountMultiplier (backing: armorRemoteRepairAmountMultiplier)
internal val REMOTE_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.armorRemoteRepairAmountMultiplier }

package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

// RemoteShieldBoostAmountMultiplier (backing: shieldRemoteBoostAmountMultiplier)
internal val REMOTE_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY: @Composable (Environment) -> AttributeProperty<Double> =
    { it.shieldRemoteBoostAmountMultiplier }

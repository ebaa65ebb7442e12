/*
 * Composable getter that takes a charge instead of a fit and module, and returns its stasis
 * webification strength property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

object WebProbeStrength {
    @Composable
    operator fun invoke(charge: Charge): AttributeProperty<Double> =
        charge.stasisWebificationStrength
}

/*
 * Takes the signature radius from the fit's ship itself rather than from any module, and returns
 * it unfiltered.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Returns the ship's signature radius property. */
internal object CommonEffectSourcesSignatureRadius {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*>? {
        return fit.ship.signatureRadius
    }
}

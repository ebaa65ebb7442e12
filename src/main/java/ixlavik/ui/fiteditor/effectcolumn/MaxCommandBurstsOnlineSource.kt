/*
 * Scans fitted modules in order and returns the max-group-online property of the first command
 * burst module whose property is in the affected set, or null if none matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isCommandBurst
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object MaxCommandBurstsOnlineSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            val maxGroupOnline = with(IxlavikContext.eveData) {
                // The command burst test runs inside the eve data scope.
                if (module.type.isCommandBurst) module.maxGroupOnline else null
            }
            // Non-burst modules give null here, so the search moves on to the next module.
            maxGroupOnline.takeIf { it in affectedProperties } }
}

/*
 * Composable slot that shows a spool-up cycles indicator after a module, and nothing at all when
 * the module has no spool-up cycles value.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import eve.data.ModuleType
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme

class ModuleSpoolupIndicatorSlot(
    private val module: Module,
    private val showSpoolupCyclesSelector: () -> Unit
) {
    @Composable
    operator fun invoke(scope: RowScope, type: ModuleType) {
        // The spacer sits inside this check, so no gap is left when the indicator is absent.
        if (module.spoolupCycles != null) {
            Spacer(Modifier.width(IxlavikTheme.spacing.medium))
            SpoolupCyclesIndicator(
                module,
                showSpoolupCyclesSelector
            )
        }
    }
}

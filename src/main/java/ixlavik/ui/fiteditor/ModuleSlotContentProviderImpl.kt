/*
 * Stateless adapter that passes every argument of content, in the same order, to the
 * ModuleSlotContent composable, run with the grid row scope as receiver. As an object it holds no
 * state, so one shared instance serves every module slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ModuleType
import ixlavik.fitting.Module

object ModuleSlotContentProviderImpl : ModuleSlotContentProvider {
    @Composable
    override fun content(
        scope: GridScope.GridRowScope,
        module: Module,
        moduleCount: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: () -> Unit,
        toggleOverloaded: () -> Unit,
        toggleOnline: () -> Unit,
        showSpoolupCyclesSelector: () -> Unit
    ) {
        with(scope) {
            ModuleSlotContent(
                module,
                moduleCount,
                carousel,
                togglePrimaryState,
                toggleOverloaded,
                toggleOnline,
                showSpoolupCyclesSelector
            )
        }
    }
}

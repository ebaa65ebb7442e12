/*
 * Adapts the ModuleSelector composable to the ModuleSelectorProvider interface for one slot group.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ModuleType

class ModuleSelectorProviderImpl(
    private val slotGroup: ModuleSlotGroup,
    private val slotActions: ModuleSlotActions
) : ModuleSelectorProvider {
    @Composable
    override fun content(
        scope: GridScope.GridRowScope,
        carousel: Carousel<ModuleType>?,
        onModuleSelected: (ModuleType) -> Unit,
        onEditingCancelled: () -> Unit
    ) {
        // ModuleSelector runs with the grid row scope as receiver, so content must be called from
        // inside a grid row; the cannot-fit reason comes from the slot actions.
        with(scope) {
            ModuleSelector(
                slotGroup,
                carousel,
                slotActions.cannotFitReason,
                onModuleSelected,
                onEditingCancelled
            )
        }
    }
}

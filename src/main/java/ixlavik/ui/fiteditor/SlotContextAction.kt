package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import ixlavik.ui.widgets.MenuItem

/**
 * An action on a fit editor slot, picked from the slot's context menu or by its key shortcuts; a
 * disabled action is shown greyed out, and does nothing on its shortcuts.
 */
class SlotContextAction(
    val displayName: String?,
    val enabled: Boolean = true,
    val showInContextMenu: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
    val shortcuts: Collection<KeyShortcut> = emptyList(),
    val onPick: () -> Unit,
) {

    /**
     * An action with at most one shortcut, shown in the context menu only while [showIfEnabled]
     * holds, which also enables it.
     */
    constructor(
        displayName: String?,
        showIfEnabled: Boolean = true,
        icon: (@Composable () -> Unit)? = null,
        shortcut: KeyShortcut?,
        onPick: () -> Unit,
    ) : this(displayName, showIfEnabled, showIfEnabled, icon, listOfNotNull(shortcut), onPick)

    companion object {
        /**
         * Separates groups of actions in the context menu.
         */
        val separator = SlotContextAction(displayName = null, enabled = false, onPick = {})
    }
}

@Composable
fun MenuItem(action: SlotContextAction, hasKeyShortcuts: Boolean, closeMenu: () -> Unit) {
    MenuItem(
        text = action.displayName ?: "",
        icon = action.icon,
        keyShortcut = action.shortcuts.firstOrNull(),
        enabled = action.enabled,
        reserveIconSpace = true,
        reserveSpaceForKeyShortcut = hasKeyShortcuts,
        onCloseMenu = closeMenu,
        action = action.onPick,
    )
}

/**
 * The key shortcuts of the actions, picking the enabled ones.
 */
fun List<SlotContextAction>.toModifier(): Modifier = fold(Modifier as Modifier) { modifier, action ->
    if (action.shortcuts.isEmpty()) modifier
    else modifier.onKeyShortcut(action.shortcuts) {
        if (action.enabled) action.onPick()
        else consumeEvent = false
    }
}

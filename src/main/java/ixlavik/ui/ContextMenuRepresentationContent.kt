/*
 * Renders a dropdown context menu from a lazily supplied list of items. The dismiss request and
 * each item's close callback both set the shared context menu state to Closed. Items whose label
 * is exactly "Cut", "Copy" or "Paste" get the matching clipboard key shortcut and icon.
 */
package ixlavik.ui

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ContextMenuState
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.input.KeyShortcut
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.MenuItem

@Suppress("DEPRECATION")
internal class ContextMenuRepresentationContent(
    private val dropdownMenuState: DropdownMenuState,
    private val contextMenuState: ContextMenuState,
    private val items: () -> List<ContextMenuItem>,
) {

    @Composable
    operator fun invoke() {
        ContextMenu(
            dropdownMenuState = dropdownMenuState,
            onDismissRequest = {
                contextMenuState.status = ContextMenuState.Status.Closed
            }
        ) {
            // remember has no keys, so items() runs only on first composition and the list stays
            // fixed while the menu is shown.
            val items = remember { items() }

            // The standard "Cut", "Copy" and "Paste" items get their key shortcut and icon by label
            items.forEach { item ->
                val keyShortcut = when (item.label) {
                    "Cut" -> KeyShortcut.cutToClipboard
                    "Copy" -> KeyShortcut.copyToClipboard
                    "Paste" -> KeyShortcut.pasteFromClipboard
                    else -> null
                }
                // Any other label, such as "Rename" or lowercase "cut", gets a null shortcut and
                // an empty icon lambda, but reserveIconSpace is still true.
                MenuItem(
                    text = item.label,
                    icon = {
                        when (item.label) {
                            "Cut" -> Icons.Cut()
                            "Copy" -> Icons.Copy()
                            "Paste" -> Icons.Paste()
                            else -> {}
                        }
                    },
                    keyShortcut = keyShortcut,
                    reserveIconSpace = true,
                    onCloseMenu = {
                        contextMenuState.status = ContextMenuState.Status.Closed
                    },
                    action = item.onClick,
                )
            }
        }
    }
}

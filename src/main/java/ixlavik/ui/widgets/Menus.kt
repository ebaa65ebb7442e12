/*
 * These are menu building blocks. ContextMenu opens a DropdownMenu at the position held by its
 * DropdownMenuState and, by default, closes through that state. MenuItem is a clickable row: an
 * optional icon slot, the text taking the spare width, and an optional shortcut caption; a click
 * closes the menu and then runs the action. MenuItemHeading and MenuSeparator group items.
 * MenuButton keeps its own expanded flag and hands menuContent a callback that clears it, for
 * items to pass as onCloseMenu.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Divider
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut

import compose.utils.close
import ixlavik.ui.IxlavikTheme

/**
 * A menu shown while [dropdownMenuState] is open, at the position it was opened at.
 */
@Suppress("DEPRECATION")
@Composable
fun ContextMenu(
    dropdownMenuState: DropdownMenuState,
    onDismissRequest: () -> Unit = dropdownMenuState::close,
    content: @Composable ColumnScope.() -> Unit,
) = DropdownMenu(state = dropdownMenuState, onDismissRequest = onDismissRequest, content = content)

/**
 * A menu item; [icon], and the [keyShortcut] that performs the same action, are shown beside the
 * [text]. The reserved spaces keep the texts of items with and without them aligned.
 */
@Composable
fun MenuItem(
    text: String,
    icon: (@Composable () -> Unit)? = null,
    keyShortcut: KeyShortcut? = null,
    enabled: Boolean = true,
    reserveIconSpace: Boolean = false,
    reserveSpaceForKeyShortcut: Boolean = false,
    keyShortcutDescriptionWidth: Dp = IxlavikTheme.sizes.menuItemKeyShortcutWidth,
    onCloseMenu: () -> Unit,
    action: () -> Unit,
) {
    // Material's item is at most 280dp wide, which wraps the longer texts beside a key shortcut
    Row(
        modifier = Modifier
            .clickable(enabled = enabled) {
                // On every click of an enabled item, the menu is asked to close before the action
                // runs.
                onCloseMenu()
                action()
            }
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .padding(horizontal = IxlavikTheme.spacing.large),
        verticalAlignment = Alignment.CenterVertically,
    ) { CompositionLocalProvider(LocalContentAlpha provides if (enabled) ContentAlpha.high else ContentAlpha.disabled) {
        // With no icon, the empty box and the spacer still take the icon size plus the small
        // spacing, the same width that an item with an icon uses.
        if ((icon != null) || reserveIconSpace) {
            Box(Modifier.size(IxlavikTheme.sizes.menuItemIcon), contentAlignment = Alignment.Center) {
                icon?.invoke()
            }
            Spacer(Modifier.width(IxlavikTheme.spacing.small))
        }
        // The weight makes the text fill the space between the icon slot and the shortcut, which
        // keeps the shortcut at the end edge.
        Text(text, Modifier.weight(1f))
        if ((keyShortcut != null) || reserveSpaceForKeyShortcut) {
            // This inner provider overrides the outer alpha, so the shortcut is drawn at medium
            // alpha on both enabled and disabled items.
            CompositionLocalProvider(LocalContentAlpha provides ContentAlpha.medium) {
                // When space is only reserved, the text is empty; the minimum width keeps a common
                // shortcut column whose texts align at its end.
                Text(
                    text = keyShortcut?.displayString() ?: "",
                    modifier = Modifier.padding(start = IxlavikTheme.spacing.medium).widthIn(min = keyShortcutDescriptionWidth),
                    textAlign = TextAlign.End,
                    style = IxlavikTheme.textStyles.caption,
                )
            }
        }
    } }
}

/**
 * An item-less heading of a group of menu items.
 */
@Composable
fun MenuItemHeading(text: String, extraTopPadding: Boolean = true) {
    // The top padding drops to zero when extraTopPadding is false; the bottom always gets the
    // xxsmall spacing.
    Text(
        text = text,
        modifier = Modifier.padding(
            start = IxlavikTheme.spacing.large,
            end = IxlavikTheme.spacing.large,
            top = if (extraTopPadding) IxlavikTheme.spacing.small else 0.dp,
            bottom = IxlavikTheme.spacing.xxsmall
        ),
        style = IxlavikTheme.textStyles.caption,
    )
}

/**
 * Only the vertical spacing is added around the divider.
 */
@Composable
fun MenuSeparator() = Divider(Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall))

/**
 * An icon-less menu item's icon: draws nothing.
 */
val EmptyIcon: @Composable () -> Unit = {}

/**
 * A button showing [content] that opens a menu at [offset] below it.
 */
@Composable
fun MenuButton(
    modifier: Modifier = Modifier,
    offset: DpOffset = DpOffset.Zero,
    content: @Composable () -> Unit,
    menuContent: @Composable ColumnScope.(onCloseMenu: () -> Unit) -> Unit,
) {
    // The flag is remembered per button: a click on the box sets it, and a dismiss request or the
    // callback from menuContent clears it.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier.clickable { expanded = true }) {
        content()
        // The menu is composed inside the Box, so it is anchored to the button and shifted by
        // offset.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }, offset = offset) {
            // The lambda passed here is the close callback that menu items get.
            menuContent { expanded = false }
        }
    }
}

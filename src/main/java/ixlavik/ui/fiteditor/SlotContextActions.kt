/*
 * Holds the fit editor's key bindings and factories for common slot context actions. Each factory
 * fixes a label, an icon and shortcuts around the callback it is given. The mutation factories
 * return null when they don't apply, so callers can build their menus with listOfNotNull.
 * addToCargo wraps its edit as a FitEditingAction that is both performed and recorded by the undo
 * queue, and it reverts by removing the cargo it added.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.fitting.FitItem
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons

object FitEditorKeyShortcuts {
    private val alt = KeyboardModifierMatcher.Alt
    val showInfo = KeyShortcut(Key.I, alt)
    val togglePrimaryState = KeyShortcut(Key.Spacebar)
    /**
     * Plus, Equals and Shift+Equals all add one, since plus shares the Equals key on many layouts,
     * as does the numpad add key.
     */
    val addOneItem = listOf(KeyShortcut(Key.Plus), KeyShortcut(Key.Equals), KeyShortcut(Key.Equals, KeyboardModifierMatcher.Shift), KeyShortcut(Key.NumPadAdd))
    val removeOneItem = listOf(KeyShortcut(Key.Minus), KeyShortcut(Key.NumPadSubtract))
    val carouselNext = KeyShortcut(Key.DirectionRight)
    val carouselPrevious = KeyShortcut(Key.DirectionLeft)
    val undo = KeyShortcut(Key.Z, KeyboardModifierMatcher.Command)
    /**
     * Either chord redoes.
     */
    val redo = listOf(
        KeyShortcut(Key.Z, KeyboardModifierMatcher.Command + KeyboardModifierMatcher.Shift),
        KeyShortcut(Key.Y, KeyboardModifierMatcher.Command),
    )
    val activateAllBoosterSideEffects = KeyShortcut(Key.A, alt)
    val deactivateAllBoosterSideEffects = KeyShortcut(Key.A, alt + KeyboardModifierMatcher.Shift)
    /**
     * Alt+1 to Alt+9, one per side effect by position, so at most nine can be toggled by key.
     */
    val toggleBoosterSideEffect = listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
        .map { KeyShortcut(it, alt) }
}

fun SlotContextAction.Companion.showInfo(windowManager: IxlavikWindowManager, item: FitItem<*>) =
    SlotContextAction("Show Info", icon = { Icons.EveItemInfo() }, shortcuts = listOf(FitEditorKeyShortcuts.showInfo)) {
        // Opens the info window for the item's type, not for the fitted item itself.
        windowManager.showItemInfoWindow(item.type)
    }

fun SlotContextAction.Companion.cutToClipboard(clipboardManager: ClipboardManager, clear: () -> Unit, clipboardText: () -> String) =
    SlotContextAction("Cut", icon = { Icons.Cut() }, shortcuts = listOf(KeyShortcut.cutToClipboard)) {
        // The text is built and copied before clear runs, so clipboardText still reads the item
        // being cut.
        clipboardManager.setText(AnnotatedString(clipboardText()))
        clear()
    }

fun SlotContextAction.Companion.copyToClipboard(clipboardManager: ClipboardManager, clipboardText: () -> String) =
    SlotContextAction("Copy", icon = { Icons.Copy() }, shortcuts = listOf(KeyShortcut.copyToClipboard)) {
        clipboardManager.setText(AnnotatedString(clipboardText()))
    }

/** Pastes the clipboard's text if [fromText] reads an item from it. */
fun <T : Any> SlotContextAction.Companion.pasteFromClipboard(
    clipboardManager: ClipboardManager,
    fromText: (String) -> T?,
    onPaste: (T) -> Unit,
) = SlotContextAction("Paste", icon = { Icons.Paste() }, shortcuts = listOf(KeyShortcut.pasteFromClipboard)) {
    // Does nothing when the clipboard holds no text or fromText reads nothing from it.
    clipboardManager.getText()?.text?.let(fromText)?.let(onPaste)
}

/**
 * KeyShortcut.deleteItem is already a collection, so it is passed as it is.
 */
fun SlotContextAction.Companion.clear(clear: () -> Unit) =
    SlotContextAction("Clear", icon = { Icons.Delete() }, shortcuts = KeyShortcut.deleteItem, onPick = clear)

fun SlotContextAction.Companion.toggleEnabledState(toggle: () -> Unit) =
    SlotContextAction("Toggle Enabled", shortcuts = listOf(FitEditorKeyShortcuts.togglePrimaryState), onPick = toggle)

/**
 * Uses the same Space shortcut as toggleEnabledState; only the label differs.
 */
fun SlotContextAction.Companion.togglePrimaryState(toggle: () -> Unit) =
    SlotContextAction("Toggle Active", shortcuts = listOf(FitEditorKeyShortcuts.togglePrimaryState), onPick = toggle)

fun SlotContextAction.Companion.addOneItem(addAmount: (Int) -> Unit, showInContextMenu: Boolean = true) =
    SlotContextAction("Add One", showInContextMenu = showInContextMenu, icon = { Icons.PlusOne() }, shortcuts = FitEditorKeyShortcuts.addOneItem) {
        addAmount(1)
    }

/**
 * Hidden from the menu by default, so it normally works only through its shortcuts; it passes −1
 * to the same callback that Add One passes 1 to.
 */
fun SlotContextAction.Companion.removeOneItem(addAmount: (Int) -> Unit, showInContextMenu: Boolean = false) =
    SlotContextAction("Remove One", showInContextMenu = showInContextMenu, icon = { Icons.MinusOne() }, shortcuts = FitEditorKeyShortcuts.removeOneItem) {
        addAmount(-1)
    }

/** Adds one item of [itemType] to the fit's cargo, as an undoable step. */
fun SlotContextAction.Companion.addToCargo(undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit, itemType: EveItemType) =
    SlotContextAction("Add to Cargo", icon = { Icons.AddToCargo() }) {
        // Performed at once and appended to the undo queue; undoing removes one item of the same
        // type from the cargo.
        undoRedoQueue.performAndAppend(object : FitEditingAction {
            context(FitEditorUndoRedoContext)
            override fun FittingEngine.ModificationScope.performEdit() = addCargo(fit, itemType)

            context(FitEditorUndoRedoContext)
            override fun FittingEngine.ModificationScope.revertEdit() = removeCargo(fit, itemType)
        })
    }

/** Mutating an item whose type can be mutated and is not yet; null otherwise. */
fun SlotContextAction.Companion.mutateItem(itemType: EveItemType, onPick: () -> Unit) =
    if (itemType.mutation != null || IxlavikContext.eveData.mutaplasmidsFor(itemType).isEmpty()) null
    else SlotContextAction("Mutate", icon = { Icons.EditMutation() }, onPick = onPick)

/** Editing the mutation of a mutated item type; null for other types. */
fun SlotContextAction.Companion.editMutation(itemType: EveItemType, onPick: () -> Unit) =
    if (itemType.mutation == null) null
    else SlotContextAction("Edit Mutation", icon = { Icons.EditMutation() }, onPick = onPick)

/** Replacing a mutated item with its base type; null for other types. */
fun SlotContextAction.Companion.revertToBase(itemType: EveItemType, onPick: () -> Unit) =
    if (itemType.mutation == null) null
    else SlotContextAction("Revert to Base Type", icon = { Icons.RevertMutation() }, onPick = onPick)

/*
 * Describes keyboard shortcuts as a key plus an exact set of modifier keys, matches them against
 * Compose key events and renders them as text for menus or tooltips. A KeyShortcut checks its key
 * itself and leaves the modifier check to its KeyboardModifierMatcher, which requires Ctrl, Alt,
 * Shift and Meta to each be pressed or released exactly as configured. The onKeyShortcut modifiers
 * turn a collection of shortcuts into a key-down handler. That handler runs the action in a
 * KeyShortcutScope and reports the event as consumed unless the action clears consumeEvent. The
 * companion's common shortcuts pick macOS or other bindings from the host OS when first loaded.
 */
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

/**
 * The exact set of modifier keys a [KeyShortcut] requires; [Command] is Meta on macOS and Ctrl
 * elsewhere.
 */
data class KeyboardModifierMatcher(
    val ctrl: Boolean = false,
    val alt: Boolean = false,
    val shift: Boolean = false,
    val meta: Boolean = false,
) {
    /**
     * The match is exact, so an extra pressed modifier fails it: Ctrl+Shift+C does not match a
     * Ctrl-only matcher.
     */
    fun matches(event: KeyEvent) = event.isCtrlPressed == ctrl && event.isAltPressed == alt &&
            event.isShiftPressed == shift && event.isMetaPressed == meta

    /**
     * Union of both sets; for example, Command + Shift gives Ctrl+Shift off macOS and Meta+Shift
     * on macOS.
     */
    operator fun plus(other: KeyboardModifierMatcher) =
        KeyboardModifierMatcher(ctrl || other.ctrl, alt || other.alt, shift || other.shift, meta || other.meta)

    /**
     * On macOS the symbols are joined with no separator; elsewhere each name ends in '+' so that
     * the key name can be appended directly. Both orders are Ctrl, Alt, Shift, Meta.
     */
    fun displayString() = buildString {
        if (hostOs == OS.MacOS) {
            if (ctrl) append("⌃")
            if (alt) append("⌥")
            if (shift) append("⇧")
            if (meta) append("⌘")
        } else {
            if (ctrl) append("Ctrl+")
            if (alt) append("Alt+")
            if (shift) append("Shift+")
            if (meta) append("Meta+")
        }
    }

    companion object {
        val None = KeyboardModifierMatcher()
        val Ctrl = KeyboardModifierMatcher(ctrl = true)
        val Alt = KeyboardModifierMatcher(alt = true)
        val Shift = KeyboardModifierMatcher(shift = true)
        val Meta = KeyboardModifierMatcher(meta = true)
        val Command = if (hostOs == OS.MacOS) Meta else Ctrl
    }
}

data class KeyShortcut(val key: Key, val modifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None) {
    fun matches(event: KeyEvent) = event.key == key && modifier.matches(event)

    /**
     * The key name is AWT's text for the native key code, so Ctrl+C renders as "Ctrl+C" off macOS.
     */
    fun displayString() = modifier.displayString() + java.awt.event.KeyEvent.getKeyText(key.nativeKeyCode)

    companion object {
        val cutToClipboard = KeyShortcut(Key.X, KeyboardModifierMatcher.Command)
        val copyToClipboard = KeyShortcut(Key.C, KeyboardModifierMatcher.Command)
        val pasteFromClipboard = KeyShortcut(Key.V, KeyboardModifierMatcher.Command)
        // On macOS both Command+Backspace and plain Delete count as delete; elsewhere only Delete
        // does.
        val deleteItem = if (hostOs == OS.MacOS)
            listOf(KeyShortcut(Key.Backspace, KeyboardModifierMatcher.Command), KeyShortcut(Key.Delete))
        else
            listOf(KeyShortcut(Key.Delete))
        val renameItem = KeyShortcut(Key.F2)

        // Enter on the main keyboard and on the numeric keypad, both with the same modifiers.
        fun anyEnter(modifier: KeyboardModifierMatcher = KeyboardModifierMatcher.None) =
            listOf(KeyShortcut(Key.Enter, modifier), KeyShortcut(Key.NumPadEnter, modifier))
    }
}

/**
 * The receiver of an [onKeyShortcut] handler; setting [consumeEvent] to false lets the key event
 * go on to other handlers.
 */
class KeyShortcutScope(val event: KeyEvent) {
    var consumeEvent = true
}

fun Modifier.onKeyShortcut(
    shortcuts: Collection<KeyShortcut>,
    onPreview: Boolean = false,
    action: KeyShortcutScope.() -> Unit,
): Modifier {
    // The && chain short-circuits, so the action runs only for a key-down that matches some
    // shortcut. The handler returns the scope's consumeEvent as read after the action, and true
    // stops further handling.
    val handler = { event: KeyEvent ->
        (event.type == KeyEventType.KeyDown) && shortcuts.any { it.matches(event) } &&
                KeyShortcutScope(event).apply(action).consumeEvent
    }
    // Preview handlers run before those of the focused child elements, so a parent can take a
    // shortcut before its children see it.
    return if (onPreview) onPreviewKeyEvent(handler) else onKeyEvent(handler)
}

fun Modifier.onKeyShortcut(shortcut: KeyShortcut, onPreview: Boolean = false, action: KeyShortcutScope.() -> Unit) =
    onKeyShortcut(listOf(shortcut), onPreview, action)

fun Modifier.onKeyShortcut(key: Key, onPreview: Boolean = false, action: KeyShortcutScope.() -> Unit) =
    onKeyShortcut(KeyShortcut(key), onPreview, action)

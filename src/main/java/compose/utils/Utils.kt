/*
 * Holds shared Compose helpers: composition locals for the window, a shortcut registry and
 * selection state, tooltip placement presets, scrolling an element into view with margins, and
 * small helpers for menus, focus and lazy-list hit testing. KeyShortcutsManager keeps each
 * shortcut registered by a composable for as long as that composable stays in the composition, and
 * key events are forwarded to its handle method. Grid rows set LocalIsSelected, and the
 * bring-into-view modifier reads it when it is keyed on selection rather than on focus.
 */
package compose.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onMousePress
import java.awt.Window
import kotlinx.coroutines.launch

/** The window hosting the composition. */
val LocalWindow = staticCompositionLocalOf<Window> { error("LocalWindow not provided") }

/**
 * Key shortcuts registered by the composition; the window passes its unhandled key events to
 * [handle], which runs the most recently registered matching action.
 */
class KeyShortcutsManager {
    /**
     * Order matters here, because handle searches from the end: the most recent registration of a
     * shortcut wins over earlier ones.
     */
    private val entries = mutableListOf<Pair<KeyShortcut, () -> Unit>>()

    @Composable
    fun register(shortcut: KeyShortcut, action: () -> Unit) {
        // The stored entry always calls the newest action without re-registering on each
        // recomposition; only a change of shortcut re-keys the effect.
        val currentAction by rememberUpdatedState(action)
        DisposableEffect(shortcut) {
            // The wrapping lambda is new for each effect, so the pair equals only itself, and the
            // removal on dispose takes out this exact entry even when another composable
            // registered an equal shortcut.
            val entry = shortcut to { currentAction() }
            entries += entry
            onDispose { entries -= entry }
        }
    }

    fun handle(event: KeyEvent): Boolean {
        // Only key-down counts, so a shortcut fires once per press and key-up events are left to
        // others.
        if (event.type != KeyEventType.KeyDown) return false
        // Returns false when nothing matches, so the caller can pass the event on.
        val entry = entries.lastOrNull { it.first.matches(event) } ?: return false
        entry.second()
        return true
    }
}

val LocalKeyShortcutsManager = staticCompositionLocalOf { KeyShortcutsManager() }

/** Whether the element being composed is selected; read by [bringIntoViewWhenSelectedWithMargins]. */
val LocalIsSelected = compositionLocalOf { false }

/**
 * The tooltip appears below and to the right of the cursor, 16dp down by default, for Pointer. For
 * the other two it is anchored at the top or bottom centre of the element, moved by the offset.
 */
@OptIn(ExperimentalFoundationApi::class)
sealed class EasyTooltipPlacement(val tooltipPlacement: TooltipPlacement) {
    class Pointer(offset: DpOffset = DpOffset(0.dp, 16.dp)) :
        EasyTooltipPlacement(TooltipPlacement.CursorPoint(offset, Alignment.BottomEnd))

    class ElementTopCenter(offset: DpOffset = DpOffset.Zero) :
        EasyTooltipPlacement(TooltipPlacement.ComponentRect(Alignment.TopCenter, Alignment.TopCenter, offset))

    class ElementBottomCenter(offset: DpOffset = DpOffset.Zero) :
        EasyTooltipPlacement(TooltipPlacement.ComponentRect(Alignment.BottomCenter, Alignment.BottomCenter, offset))
}

/**
 * This is the shared body of both public bring-into-view modifiers; composed gives each element
 * its own requester and size state.
 */
private fun Modifier.bringIntoViewWithMargins(margins: PaddingValues, whenFocused: Boolean) = composed {
    val requester = remember { BringIntoViewRequester() }
    // Holds the last measured size, which is zero before the first layout; in that case the
    // request falls back to the element's own bounds.
    var size by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val bringIntoView: suspend () -> Unit = {
        if (size == IntSize.Zero) requester.bringIntoView()
        else with(density) {
            // The rect is in element-local pixels, grown by the margins. For example, a 100x40
            // element with 8dp margins at density 2 gives (-16,-16)-(116,56), so the scrolling
            // parent leaves that room around it.
            requester.bringIntoView(Rect(
                left = -margins.calculateLeftPadding(direction).toPx(),
                top = -margins.calculateTopPadding().toPx(),
                right = size.width + margins.calculateRightPadding(direction).toPx(),
                bottom = size.height + margins.calculateBottomPadding().toPx()
            ))
        }
    }
    // onSizeChanged keeps the size current for the rect above.
    val modifier = bringIntoViewRequester(requester).onSizeChanged { size = it }
    if (whenFocused) {
        val scope = rememberCoroutineScope()
        // hasFocus is also true when a child holds focus; the request runs in a coroutine because
        // bringIntoView suspends.
        modifier.onFocusChanged { if (it.hasFocus) scope.launch { bringIntoView() } }
    } else {
        val selected = LocalIsSelected.current
        // Keyed on selected, so it scrolls each time the element becomes selected rather than on
        // every recomposition; deselection does nothing.
        LaunchedEffect(selected) { if (selected) bringIntoView() }
        modifier
    }
}

/** Scrolls the element, with [margins] around it, into view when [LocalIsSelected] becomes true. */
fun Modifier.bringIntoViewWhenSelectedWithMargins(margins: PaddingValues = PaddingValues()) =
    bringIntoViewWithMargins(margins, whenFocused = false)

/** Scrolls the element, with [margins] around it, into view when it or a child gains focus. */
fun Modifier.bringIntoViewWhenFocusedWithMargins(margins: PaddingValues) =
    bringIntoViewWithMargins(margins, whenFocused = true)

@Suppress("DEPRECATION")
fun DropdownMenuState.close() {
    // Closes the menu by setting its status directly.
    status = DropdownMenuState.Status.Closed
}

/** Makes the element focusable, taking the focus when it is clicked. */
fun Modifier.focusWhenClicked() = composed {
    // Focus is requested on a primary press; because onMousePress does not consume by default, the
    // press still reaches the element's other handlers.
    val focusRequester = remember { FocusRequester() }
    // focusRequester sits before focusable in the chain so that the request reaches this element's
    // focus target.
    onMousePress { focusRequester.requestFocus() }.focusRequester(focusRequester).focusable()
}

/** The index of the visible item at [y], in the list's own coordinates, or null if there is none. */
fun LazyListState.itemIndexAt(y: Float): Int? {
    // Shifts y into the space of the item offsets by adding viewportStartOffset; for example, y=25
    // with a start offset of -10 checks offset 15.
    val offset = y.toInt() + layoutInfo.viewportStartOffset
    // Each range is half-open, so a point on a boundary belongs to the lower item; the result is
    // null in padding or past the last item.
    return layoutInfo.visibleItemsInfo.find { offset >= it.offset && offset < it.offset + it.size }?.index
}

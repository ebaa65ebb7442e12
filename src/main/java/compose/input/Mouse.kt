package compose.input

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

enum class MouseButton(internal val pointerButton: PointerButton) {
    Primary(PointerButton.Primary),
    Secondary(PointerButton.Secondary),
    Middle(PointerButton.Tertiary),
}

/**
 * Calls [onMousePress] when [mouseButton] is pressed on the element; a press without a button
 * (touch) counts as [MouseButton.Primary].
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onMousePress(
    mouseButton: MouseButton = MouseButton.Primary,
    consumeEvent: Boolean = false,
    onMousePress: (PointerEvent) -> Unit,
): Modifier = pointerInput(mouseButton, consumeEvent, onMousePress) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press && (event.button ?: PointerButton.Primary) == mouseButton.pointerButton) {
                if (consumeEvent) event.changes.forEach { it.consume() }
                onMousePress(event)
            }
        }
    }
}

/**
 * Calls [onOpen] with the position, local to the element, of a secondary-button press.
 */
fun Modifier.onOpenContextMenu(onOpen: (Offset) -> Unit): Modifier =
    onMousePress(MouseButton.Secondary, consumeEvent = true) { onOpen(it.changes.first().position) }

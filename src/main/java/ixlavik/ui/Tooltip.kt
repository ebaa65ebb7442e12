/*
 * Shows one tooltip at a time for the whole window. On each pointer move, the tooltip modifier
 * starts a delayed job. When the job fires, it stores a Tooltip with the element's window bounds
 * and the pointer position in the shared TooltipHost. The host's Content, drawn by the root, then
 * places a popup relative to those bounds. Each modifier has its own owner token, so hiding clears
 * only the tooltip it showed; exit, press and leaving composition also cancel its pending job.
 */
package ixlavik.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import compose.input.KeyShortcut
import compose.utils.EasyTooltipPlacement
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The tooltip being shown, drawn by the program's root ([IxlavikTheme]).
 */
internal class TooltipHost {

    /**
     * owner identifies the modifier that showed the tooltip; bounds are in window coordinates.
     */
    class Tooltip(
        val owner: Any,
        val bounds: Rect,
        val pointer: Offset,
        val placement: EasyTooltipPlacement,
        val content: @Composable () -> Unit,
    )

    /**
     * Holds at most one tooltip; a new assignment replaces the one shown.
     */
    var tooltip: Tooltip? by mutableStateOf(null)

    fun hide(owner: Any) {
        /**
         * Clears only when the owner matches, so a modifier whose tooltip was replaced can't hide
         * another's.
         */
        if (tooltip?.owner == owner) tooltip = null
    }

    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun Content() {
        val tooltip = tooltip ?: return
        // The bounds are in pixels; the anchor's size needs them in dp.
        val size = with(LocalDensity.current) { tooltip.bounds.size.toDpSize() }
        // An anchor with the bounds of the element, so that the placement is relative to it
        Box(Modifier.offset { IntOffset(tooltip.bounds.left.toInt(), tooltip.bounds.top.toInt()) }.size(size)) {
            // The placement positions the popup relative to the anchor, using the pointer position
            // stored with the tooltip.
            Popup(popupPositionProvider = tooltip.placement.tooltipPlacement.positionProvider(tooltip.pointer)) {
                Surface(elevation = 4.dp, color = Color(0xFFFDFDE8), shape = IxlavikTheme.eveTypeRenderingClip) {
                    Box(Modifier.padding(IxlavikTheme.spacing.xsmall)) {
                        tooltip.content()
                    }
                }
            }
        }
    }
}

/**
 * The null default makes tooltip modifiers used outside IxlavikTheme do nothing.
 */
internal val LocalTooltipHost = staticCompositionLocalOf<TooltipHost?> { null }

private const val TooltipDelayMillis = 500L

/**
 * Shows [content] in a tooltip while the pointer rests on the element; a null [content] shows
 * none.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.tooltip(
    content: (@Composable () -> Unit)?,
    placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer(),
): Modifier = if (content == null) this else composed {
    // Without a host the modifier adds nothing.
    val host = LocalTooltipHost.current ?: return@composed Modifier
    // The shown lambda reads the latest content even when the job started before a recomposition.
    val currentContent by rememberUpdatedState(content)
    // A new object for each modifier instance, used by the host as its identity.
    val owner = remember { Any() }
    val scope = rememberCoroutineScope()
    var coordinates: LayoutCoordinates? by remember { mutableStateOf(null) }
    var showJob: Job? by remember { mutableStateOf(null) }
    fun hide() {
        showJob?.cancel()
        host.hide(owner)
    }
    // Leaving composition cancels a pending job and hides this modifier's tooltip.
    DisposableEffect(host) {
        onDispose { hide() }
    }
    Modifier
        .onGloballyPositioned { coordinates = it }
        .onPointerEvent(PointerEventType.Move) { event ->
            if (host.tooltip?.owner == owner) return@onPointerEvent
            // Moves while this modifier's own tooltip is shown are ignored, so it stays where it
            // first appeared. Any other move restarts the delay, so the tooltip appears only after
            // the pointer rests for 500 ms.
            showJob?.cancel()
            showJob = scope.launch {
                delay(TooltipDelayMillis)
                // If the element is no longer laid out when the delay ends, nothing is shown.
                val coords = coordinates?.takeIf { it.isAttached } ?: return@launch
                // The pointer position comes from the move event that started this job.
                host.tooltip = TooltipHost.Tooltip(
                    owner = owner,
                    bounds = coords.boundsInWindow(),
                    pointer = event.changes.first().position,
                    placement = placement,
                    content = { currentContent() }
                )
            }
        }
        .onPointerEvent(PointerEventType.Exit) { hide() }
        .onPointerEvent(PointerEventType.Press) { hide() }
}

/**
 * Shows [text], and the key shortcut if any, in a tooltip; a null [text] shows none.
 */
fun Modifier.tooltip(
    text: String?,
    keyShortcut: KeyShortcut? = null,
    placement: EasyTooltipPlacement = EasyTooltipPlacement.Pointer(),
): Modifier = tooltip(
    content = text?.let {
        {
            // The shortcut, if any, goes under the text in the caption style.
            Column {
                Text(text)
                if (keyShortcut != null)
                    Text(keyShortcut.displayString(), style = IxlavikTheme.textStyles.caption)
            }
        }
    },
    placement = placement
)

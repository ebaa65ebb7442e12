/*
 * Provides selection and scrolling helpers for lists: a single-item selection model held in
 * Compose state, key bindings that move the selection, a LazyColumn that selects on press, paints
 * the selected item's background and keeps it scrolled into view, and edge shadows for scrollable
 * content. The selection model is the shared state. Key handling and presses write it through
 * selectIndex, while the column's drawing and scroll effect read selectedIndex, so each change
 * redraws or rescrolls whatever reads it.
 */
package compose.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import compose.utils.itemIndexAt

/** The selection of at most one of [items]; an index beyond the list selects its nearest end. */
class SingleItemListSelectionModel<T>(val items: List<T>) {
    /**
     * This is Compose state, so composition and drawing that read it are updated when it changes;
     * only the methods below set it.
     */
    var selectedIndex: Int? by mutableStateOf(null)
        private set

    fun selectIndex(index: Int) {
        // Clamps the index, so on 5 items, 7 selects 4 and -1 selects 0. An empty list clears the
        // selection instead, because coerceIn with an empty range throws.
        selectedIndex = if (items.isEmpty()) null else index.coerceIn(items.indices)
    }

    fun selectItem(item: T) {
        // Uses the first item equal to the given one; an absent item leaves the selection
        // unchanged.
        val index = items.indexOf(item)
        if (index >= 0) selectedIndex = index
    }

    fun clearSelection() {
        selectedIndex = null
    }

    /**
     * Null when nothing is selected.
     */
    fun selectedItem(): T? = selectedIndex?.let { items[it] }
}

/**
 * Moves the selection with Up, Down, Home and End; with nothing selected, Up and Down select the
 * first item if [selectFirstItemIfNoneSelected].
 */
fun Modifier.moveSelectionWithKeys(
    selectionModel: SingleItemListSelectionModel<*>,
    selectFirstItemIfNoneSelected: Boolean = false,
) = onKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown || selectionModel.items.isEmpty()) return@onKeyEvent false
    val selected = selectionModel.selectedIndex
    // With nothing selected, Up and Down give null, which the elvis below resolves; Home and End
    // ignore the current selection.
    val target = when (event.key) {
        // Moving past either end is clamped by selectIndex, so Up on the first item stays there.
        Key.DirectionUp -> selected?.minus(1)
        Key.DirectionDown -> selected?.plus(1)
        Key.MoveHome -> 0
        Key.MoveEnd -> selectionModel.items.lastIndex
        else -> return@onKeyEvent false
    } ?: if (selectFirstItemIfNoneSelected) 0 else return@onKeyEvent false
    // Any chosen target consumes the key, even when the clamped selection does not move.
    selectionModel.selectIndex(target)
    true
}

/**
 * A [LazyColumn] where a pressed item is selected in [selectionModel], the selected item is drawn
 * on [selectedItemBackground] and scrolled into view, with an optional scrollbar.
 */
@Composable
fun LazyColumnExt(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    selectionModel: SingleItemListSelectionModel<*>? = null,
    selectedItemBackground: Color = Color.Unspecified,
    showScrollbar: Boolean = false,
    content: LazyListScope.() -> Unit,
) {
    // Without a model the column is plain, and none of the effects below are set up.
    val selectionModifier = if (selectionModel == null) Modifier else {
        val selectedIndex = selectionModel.selectedIndex
        // Reading selectedIndex here ties this composable to it, so each change relaunches the
        // effect and scrolls again.
        LaunchedEffect(selectionModel, selectedIndex) {
            val index = selectedIndex ?: return@LaunchedEffect
            val info = state.layoutInfo
            // Checks whether the item is laid out and whether it sticks out past either edge of
            // the viewport.
            val item = info.visibleItemsInfo.find { it.index == index }
            when {
                // An item that is not laid out is jumped to; scrollToItem puts it at the start of
                // the viewport.
                item == null -> state.scrollToItem(index)
                // A negative delta scrolls back until the item's top meets the viewport start.
                item.offset < info.viewportStartOffset -> state.scrollBy((item.offset - info.viewportStartOffset).toFloat())
                // Scrolls just enough to bring the bottom in; for example, an item at offset 380
                // with size 40 and a viewport end of 400 scrolls by 20.
                item.offset + item.size > info.viewportEndOffset ->
                    state.scrollBy((item.offset + item.size - info.viewportEndOffset).toFloat())
            }
        }
        Modifier
            .drawBehind {
                // Read at draw time, so a change of selection redraws; nothing is drawn while the
                // selected item is off screen.
                val index = selectionModel.selectedIndex ?: return@drawBehind
                val item = state.layoutInfo.visibleItemsInfo.find { it.index == index } ?: return@drawBehind
                if (selectedItemBackground.isSpecified) {
                    // Moves the item offset into the column's drawing coordinates, the reverse of
                    // the shift in itemIndexAt.
                    val top = (item.offset - state.layoutInfo.viewportStartOffset).toFloat()
                    drawRect(selectedItemBackground, Offset(0f, top), Size(size.width, item.size.toFloat()))
                }
            }
            .pointerInput(selectionModel, state) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees the press before the items' own handlers, and the
                        // press is not consumed, so the items still get their clicks.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press)
                            // A press in padding or below the last item hits no item and leaves
                            // the selection as it is.
                            state.itemIndexAt(event.changes.first().position.y)?.let(selectionModel::selectIndex)
                    }
                }
            }
    }
    Box(modifier) {
        // The selection modifier sits on the column itself, so its background paints behind all
        // items and press positions are in the column's coordinates.
        LazyColumn(Modifier.fillMaxSize().then(selectionModifier), state = state, content = content)
        if (showScrollbar)
            // The scrollbar overlays the column's right edge instead of taking width from it.
            VerticalScrollbar(rememberScrollbarAdapter(state), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

/** Shadows at the box's top and bottom edges, shown while [state] can scroll that way. */
@Composable
fun BoxScope.ScrollShadow(
    state: ScrollableState,
    top: Boolean,
    bottom: Boolean,
    height: Dp = 6.dp,
    color: Color = Color.Black.copy(alpha = 0.2f),
) {
    // zIndex 1 draws the shadows above the box's other children, and matchParentSize keeps the
    // canvas from changing the box's size.
    Canvas(Modifier.matchParentSize().zIndex(1f)) {
        val shadowHeight = height.toPx()
        if (top && state.canScrollBackward)
            // Fades from color at the top edge to transparent at shadowHeight.
            drawRect(Brush.verticalGradient(listOf(color, Color.Transparent), 0f, shadowHeight), size = Size(size.width, shadowHeight))
        if (bottom && state.canScrollForward) {
            // The bottom shadow starts shadowHeight above the bottom edge and darkens toward it.
            val y = size.height - shadowHeight
            drawRect(
                Brush.verticalGradient(listOf(Color.Transparent, color), y, size.height),
                topLeft = Offset(0f, y),
                size = Size(size.width, shadowHeight)
            )
        }
    }
}

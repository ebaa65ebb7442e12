/*
 * These tests cover the list and grid widgets. One checks that arrow keys and End move a single
 * selection and stop at the list ends. One checks that LazyColumnExt selects the clicked item,
 * that itemIndexAt maps y offsets to items, and that a selection out of view scrolls the list. One
 * checks that SimpleGrid places rows by index, not by call order, and sizes columns from fixed and
 * unspecified widths.
 */
package compose.widgets

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseButton
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.onOpenContextMenu
import compose.utils.itemIndexAt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

@OptIn(ExperimentalTestApi::class)
class WidgetsTest {
    @Test
    fun keysMoveTheSelectionAndStopAtTheListEnds() = runComposeUiTest {
        // Three items, with none selected at the start.
        val model = SingleItemListSelectionModel(listOf("a", "b", "c"))
        setContent {
            Box(Modifier.size(10.dp).testTag("list").moveSelectionWithKeys(model, selectFirstItemIfNoneSelected = true).focusable())
        }
        // The expected trace: the first Up selects item 0, since none is selected yet; the second
        // Up stays at 0; Down gives 1; MoveEnd gives 2; the last Down stays at 2.
        val steps = listOf(Key.DirectionUp, Key.DirectionUp, Key.DirectionDown, Key.MoveEnd, Key.DirectionDown)
        val selections = steps.map { key ->
            onNodeWithTag("list").requestFocus().performKeyInput { pressKey(key) }
            model.selectedIndex
        }
        assertEquals(listOf(0, 0, 1, 2, 2), selections)
    }

    @Test
    fun listItemsAreFoundByPositionForSelectionAndContextMenu() = runComposeUiTest {
        // Twenty rows of 20dp in a 100dp viewport leave only five of them in view.
        val model = SingleItemListSelectionModel((0 until 20).toList())
        val state = LazyListState()
        var menuIndex: Int? = null
        setContent {
            // The context menu handler records which item lies under the pointer.
            LazyColumnExt(
                Modifier.height(100.dp).testTag("list").onOpenContextMenu { menuIndex = state.itemIndexAt(it.y) },
                state = state,
                selectionModel = model,
            ) {
                items(model.items.size) { Box(Modifier.fillMaxWidth().height(20.dp)) }
            }
        }
        // Click offsets are in pixels, so the row height is converted with the test density.
        val itemHeight = with(density) { 20.dp.toPx() }
        onNodeWithTag("list").performMouseInput {
            // The secondary click, at 1.5 row heights, hits item 1 and sets menuIndex; the primary
            // click, at 2.5 row heights, selects item 2.
            click(Offset(5f, itemHeight * 1.5f), MouseButton.Secondary)
            click(Offset(5f, itemHeight * 2.5f))
        }
        assertEquals(2, model.selectedIndex)
        assertEquals(1, menuIndex)
        // Six row heights is 120dp, past the 100dp viewport, so no item is found there.
        runOnIdle { assertNull(state.itemIndexAt(itemHeight * 6)) }
        // Item 10 is out of view when it is selected.
        runOnIdle { model.selectIndex(10) }
        // A selected item out of view is scrolled to the top
        runOnIdle { assertEquals(10, state.itemIndexAt(itemHeight / 2)) }
    }

    @Test
    fun gridRowsAreOrderedByIndexAndCellsSpanTheirColumns() = runComposeUiTest {
        setContent {
            // The unspecified column takes what the fixed columns leave: 200 − 30 − 20 = 150dp, so
            // column 2 starts at 180dp.
            SimpleGrid(listOf(30.dp, Dp.Unspecified, 20.dp), Modifier.width(200.dp)) {
                row(1) {
                    cell(0) { Box(Modifier.size(10.dp).testTag("a")) }
                    // b spans columns 1 and 2, from 30dp to 200dp; CenterEnd puts its 10dp box at
                    // left 190dp.
                    cell(1, span = 2, alignment = Alignment.CenterEnd) { Box(Modifier.size(10.dp).testTag("b")) }
                }
                // row(0) is declared after row(1) but is placed above it; c's 40dp height sets the
                // row height, so row 1 starts at 40dp.
                row(0) {
                    cell(2) { Box(Modifier.fillMaxWidth().height(40.dp).testTag("c")) }
                }
            }
        }
        // c is in column 2 and fills its width, so it sits at left 180dp and is 20dp wide.
        onNodeWithTag("c").assertLeftPositionInRootIsEqualTo(180.dp).assertWidthIsEqualTo(20.dp)
            .assertTopPositionInRootIsEqualTo(0.dp).assertHeightIsEqualTo(40.dp)
        onNodeWithTag("a").assertLeftPositionInRootIsEqualTo(0.dp).assertTopPositionInRootIsEqualTo(40.dp)
        onNodeWithTag("b").assertLeftPositionInRootIsEqualTo(190.dp).assertTopPositionInRootIsEqualTo(40.dp)
    }
}

/*
 * Lays out a table-like grid in which every row measures its cells against the same column widths,
 * so cells line up across rows without the rows knowing of each other. SimpleGrid stacks the rows
 * top to bottom, ordered by the Int row index each row attaches as its layoutId rather than by
 * composition order. GridScope owns the column widths and one measure policy that all rows share.
 * Each cell tags itself with a CellPosition, which that policy reads to size and place it. Rows
 * can report presses to a selection model and expose their index and selection state through
 * composition locals.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.constrainWidth
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.isSpecified
import compose.input.onMousePress
import compose.utils.LocalIsSelected

/** The index of the grid row being composed. */
val LocalRowIndex = compositionLocalOf<Int> { error("Not in a grid row") }

/**
 * This is a cell's layoutId payload. The row policy casts the layoutId of every child to this
 * type, so each direct child of a row must be a cell.
 */
private class CellPosition(val index: Int, val span: Int, val alignment: Alignment)

/**
 * A grid of rows whose cells are placed in shared columns. Columns of [Dp.Unspecified] width share
 * the width left over by the others. With a [rowSelectionModel], a pressed row is selected, and
 * the selected row gets [selectedRowBackground].
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    modifier: Modifier = Modifier,
    defaultCellAlignment: (Int) -> Alignment = { Alignment.CenterStart },
    defaultRowModifier: Modifier = Modifier,
    rowSelectionModel: SingleItemListSelectionModel<*>? = null,
    selectedRowBackground: Color = Color.Unspecified,
    content: @Composable GridScope.() -> Unit,
) {
    // A new scope, and with it a new row measure policy, is made whenever any key changes,
    // including a lambda or modifier created anew on each call.
    val scope = remember(columnWidths, defaultCellAlignment, defaultRowModifier, rowSelectionModel, selectedRowBackground) {
        GridScope(columnWidths, defaultCellAlignment, defaultRowModifier, rowSelectionModel, selectedRowBackground)
    }
    // Rows get unbounded height but the grid's width bounds, so each row is as tall as its tallest
    // cell and every row works out its columns from the same maximum width.
    Layout(content = { scope.content() }, modifier = modifier) { measurables, constraints ->
        val rowConstraints = constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
        // Children whose layoutId is not an Int sort as 0. sortedBy is stable, so ties keep their
        // composition order.
        val rows = measurables.sortedBy { it.layoutId as? Int ?: 0 }.map { it.measure(rowConstraints) }
        val width = constraints.constrainWidth(rows.maxOfOrNull { it.width } ?: 0)
        // The height is the sum of the row heights clamped to the constraints; rows beyond that
        // height are still placed below.
        layout(width, constraints.constrainHeight(rows.sumOf { it.height })) {
            var y = 0
            rows.forEach {
                it.placeRelative(0, y)
                y += it.height
            }
        }
    }
}

class GridScope internal constructor(
    private val columnWidths: List<Dp>,
    private val defaultCellAlignment: (Int) -> Alignment,
    val defaultRowModifier: Modifier,
    private val rowSelectionModel: SingleItemListSelectionModel<*>?,
    private val selectedRowBackground: Color,
) {
    inner class GridRowScope internal constructor() {
        /** Places [content] in the [span] columns starting at column [index]. */
        @Composable
        fun cell(
            index: Int,
            span: Int = 1,
            alignment: Alignment = defaultCellAlignment(index),
            content: @Composable BoxScope.() -> Unit,
        ) {
            Box(Modifier.layoutId(CellPosition(index, span, alignment)), content = content)
        }
    }

    private val rowScope = GridRowScope()

    /**
     * Every row measures with this same policy against the grid's maximum width, so the column
     * edges agree in all rows.
     */
    private val rowMeasurePolicy = MeasurePolicy { measurables, constraints ->
        val fixedWidth = columnWidths.sumOf { if (it.isSpecified) it.roundToPx() else 0 }
        val fillCount = columnWidths.count { !it.isSpecified }
        // Columns of unspecified width split what the fixed columns leave, and integer division
        // drops the remainder; with unbounded width they get 0. For example, widths [100dp,
        // Unspecified, Unspecified] at density 1 with maxWidth 500 give 200 each.
        val fillWidth = if (fillCount == 0 || !constraints.hasBoundedWidth) 0
            else ((constraints.maxWidth - fixedWidth) / fillCount).coerceAtLeast(0)
        // These are the running sums of the column widths: starts[i] is the left edge of column i
        // and the last entry is the total. In the example above they are [0, 100, 300, 500].
        val starts = columnWidths.map { if (it.isSpecified) it.roundToPx() else fillWidth }.runningFold(0, Int::plus)
        val cells = measurables.map {
            val position = it.layoutId as CellPosition
            // This is the width of the spanned columns, and a span running past the last column is
            // cut at the end. For example, index 1 with span 5 gives 500 - 100 = 400. The index
            // itself must be below the column count.
            val width = starts[minOf(position.index + position.span, columnWidths.size)] - starts[position.index]
            // A minimum width of 0 lets a cell be narrower than its columns; its alignment then
            // positions it within them.
            Triple(position, width, it.measure(Constraints(maxWidth = width, maxHeight = constraints.maxHeight)))
        }
        // The row is as tall as its tallest cell, and shorter cells are aligned vertically within
        // that height.
        val height = constraints.constrainHeight(cells.maxOfOrNull { it.third.height } ?: 0)
        layout(constraints.constrainWidth(starts.last()), height) {
            // Alignment is worked out left to right, and placeRelative mirrors the x position in
            // right-to-left layouts.
            cells.forEach { (position, width, placeable) ->
                val offset = position.alignment.align(
                    IntSize(placeable.width, placeable.height), IntSize(width, height), LayoutDirection.Ltr
                )
                placeable.placeRelative(starts[position.index] + offset.x, offset.y)
            }
        }
    }

    /** A grid row; its position is given by [rowIndex], not by the order of composition. */
    @Composable
    fun row(rowIndex: Int, modifier: Modifier = Modifier, content: @Composable GridRowScope.() -> Unit) {
        val selectionModel = rowSelectionModel
        // False when there is no model or nothing is selected, since null never equals an Int row
        // index.
        val selected = selectionModel?.selectedIndex == rowIndex
        // A press goes through selectIndex, which clamps the index to the model's items. The
        // background follows the model's selectedIndex state, so the pressed row lights up on the
        // next recomposition.
        val selectionModifier = if (selectionModel == null) Modifier else Modifier
            .onMousePress { selectionModel.selectIndex(rowIndex) }
            .background(if (selected) selectedRowBackground else Color.Unspecified)
        // Cells and their content can read the row index and whether the row is selected, for
        // example through bringIntoViewWhenSelectedWithMargins.
        CompositionLocalProvider(LocalRowIndex provides rowIndex, LocalIsSelected provides selected) {
            // layoutId(rowIndex) is the first link in the chain and is what SimpleGrid sorts by;
            // the caller's modifier comes before the selection modifier.
            Layout(
                content = { rowScope.content() },
                modifier = Modifier.layoutId(rowIndex).then(modifier).then(selectionModifier),
                measurePolicy = rowMeasurePolicy
            )
        }
    }

    /** Makes [rowIndex] the [LocalRowIndex] of [content], for rows that read it. */
    @Composable
    fun inRow(rowIndex: Int, content: @Composable () -> Unit) {
        // Sets only the row index; LocalIsSelected keeps whatever value it has above.
        CompositionLocalProvider(LocalRowIndex provides rowIndex, content = content)
    }
}

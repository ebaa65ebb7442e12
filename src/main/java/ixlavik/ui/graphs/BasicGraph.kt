/*
 * Draws line graphs with Compose. BasicGraph reserves a plot rectangle inside the available box,
 * draws the grid, axes and clipped lines on a Canvas, and places tick labels as Text composables
 * against the same rectangle. It then lays out a legend of line titles below. drawGraphLine
 * samples each GraphLine's function every 2 pixels and maps the values through a y transform that
 * BasicGraph supplies. GraphPaneScaffold splits a pane into a graph that fills the free height and
 * a fixed-height parameter area. FitsGraphPane fills that scaffold with a saveable list of fits
 * and the graph built from them.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.GraphLine
import eve.data.asSpeed
import ixlavik.FitHandle
import ixlavik.ui.IxlavikTheme

/** Formats the values of a speed axis. */
object SpeedAxisFormatter : (Double) -> String {
    /**
     * Being a (Double) -> String, this object can be passed wherever BasicGraph takes an axis
     * label formatter.
     */
    override fun invoke(value: Double) = value.asSpeed()
}

/**
 * The number of grid intervals per axis. Loops over 0..TICKS draw TICKS + 1 grid lines and labels,
 * here 6, at 0%, 20% and so on up to 100% of each span.
 */
private const val TICKS = 5

/** Places the content with its point at ([alignX], [alignY]) of its size at ([x], [y]) of the parent. */
private fun Modifier.placedAt(x: Dp, y: Dp, alignX: Float, alignY: Float) = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
    // The layout reports the content's own size, so the offset below moves the content without
    // changing the space its parent sees.
    layout(placeable.width, placeable.height) {
        // Shifts the content by the aligned fraction of its size. With alignX 0.5, a 40 px wide
        // label at x = 100 px starts at 80 px and is centred on x. toInt truncates fractional
        // pixels.
        placeable.place((x.toPx() - placeable.width * alignX).toInt(), (y.toPx() - placeable.height * alignY).toInt())
    }
}

/**
 * A graph of [lines] over [xRange] and [yRange], with axes labelled by the formatters and a legend.
 */
@Composable
fun BasicGraph(
    modifier: Modifier,
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    xLabelFormatter: (Double) -> String,
    yLabelFormatter: (Double) -> String,
    lines: List<GraphLine>,
) {
    // Read here in composition, because the Canvas draw lambda is not a composable and cannot read
    // composition locals.
    val axisColor = LocalContentColor.current
    val xSpan = xRange.endInclusive - xRange.start
    val ySpan = yRange.endInclusive - yRange.start
    Column(modifier) {
        BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
            // The plot rectangle leaves 72 dp on the left for y labels, 32 dp on the right, 8 dp
            // on top and 24 dp below for x labels. The same Dp values place both the Canvas
            // drawing and the Text labels, which keeps them aligned.
            val left = 72.dp
            val top = 8.dp
            val plotWidth = maxWidth - left - 32.dp
            val plotHeight = maxHeight - top - 24.dp
            Canvas(Modifier.fillMaxSize()) {
                // Converts the rectangle's edges to pixels inside the draw scope, where the
                // density is known.
                val (l, t, r, b) = listOf(left, top, left + plotWidth, top + plotHeight).map { it.toPx() }
                // When the box is too small for the margins, the plot has zero or negative size
                // and nothing is drawn. The labels below are still placed. This guard also keeps
                // right above left for the division in drawGraphLine.
                if (r <= l || b <= t)
                    return@Canvas
                // Draws faint grid lines at even fractions of the plot. For example, with l = 0, r
                // = 500 px and 5 ticks, the vertical lines fall at 0, 100 and so on up to 500.
                for (i in 0..TICKS) {
                    val x = l + (r - l) * i / TICKS
                    val y = t + (b - t) * i / TICKS
                    drawLine(axisColor.copy(alpha = 0.15f), Offset(l, y), Offset(r, y))
                    drawLine(axisColor.copy(alpha = 0.15f), Offset(x, t), Offset(x, b))
                }
                // The solid axes run along the left and bottom edges and are drawn over the grid.
                drawLine(axisColor, Offset(l, t), Offset(l, b))
                drawLine(axisColor, Offset(l, b), Offset(r, b))
                // Clipping keeps line segments whose values lie outside yRange from spilling into
                // the label margins.
                clipRect(l, t, r, b) {
                    for (line in lines)
                        // The y map puts yRange.start at the bottom b and the range's end at the
                        // top t. With t = 0, b = 200 and a range of 0..100, the value 25 maps to
                        // 200 − 0.25 × 200 = 150.
                        drawGraphLine(line, l, r, xRange.start, xSpan) { b - ((it - yRange.start) / ySpan * (b - t)).toFloat() }
                }
            }
            val labelStyle = IxlavikTheme.textStyles.caption
            // X labels hang centred under each grid line (alignX 0.5, alignY 0). Y labels end 6 dp
            // left of the plot and are centred vertically. Y labels count from the bottom: at i =
            // 0, yRange.start sits at top + plotHeight.
            for (i in 0..TICKS) {
                Text(xLabelFormatter(xRange.start + xSpan * i / TICKS), Modifier.placedAt(left + plotWidth * i / TICKS, top + plotHeight + 4.dp, 0.5f, 0f), style = labelStyle)
                Text(yLabelFormatter(yRange.start + ySpan * i / TICKS), Modifier.placedAt(left - 6.dp, top + plotHeight * (TICKS - i) / TICKS, 1f, 0.5f), style = labelStyle)
            }
        }
        // The legend wraps its entries onto several centred rows when they do not fit on one.
        FlowRow(
            Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.xxsmall),
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large, Alignment.CenterHorizontally)
        ) {
            for (line in lines) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The 16 by 3 dp swatch shows only the line's colour, not its dash pattern.
                    Box(Modifier.size(16.dp, 3.dp).background(line.lineStyle.color))
                    Text(line.title, Modifier.padding(start = IxlavikTheme.spacing.xxsmall), style = IxlavikTheme.textStyles.caption)
                }
            }
        }
    }
}

/** Draws [line] as a path through its value at each pixel column between [left] and [right]. */
private fun DrawScope.drawGraphLine(line: GraphLine, left: Float, right: Float, xStart: Double, xSpan: Double, py: (Double) -> Float) {
    val path = Path()
    var px = left
    // Samples every 2 px from left while px <= right. The last sample may fall up to 2 px short of
    // right.
    while (px <= right) {
        // Maps the pixel column back to an x value: px = left gives xStart, and px = right gives
        // xStart + xSpan.
        val y = py(line.line(xStart + (px - left) / (right - left) * xSpan))
        // The first sample starts the path, and each later sample extends it with a straight
        // segment.
        if (px == left) path.moveTo(px, y) else path.lineTo(px, y)
        px += 2f
    }
    // lineThickness is scaled by density, so a thickness of 2 at density 2 draws a 4 px stroke.
    drawPath(path, line.lineStyle.color, style = Stroke(width = line.lineThickness * density, pathEffect = line.lineStyle.pathEffect))
}

/**
 * The layout of a graph pane: the [graph] above and its [params] below.
 */
@Composable
fun GraphPaneScaffold(graph: @Composable (Modifier) -> Unit, params: @Composable (Modifier) -> Unit) {
    Column(Modifier.fillMaxSize().padding(IxlavikTheme.spacing.large)) {
        // The graph takes all the height left over after the parameter area below it.
        graph(Modifier.fillMaxWidth().weight(1f))
        // The parameter area has a fixed 230 dp height below a large top gap.
        params(Modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.large).height(230.dp))
    }
}

/**
 * A graph pane of fits: the [graph] of the chosen fits, starting with [initialFitHandle]'s.
 */
@Composable
fun FitsGraphPane(initialFitHandle: FitHandle?, graph: @Composable (fits: List<GraphFit>, modifier: Modifier) -> Unit) {
    // The list survives saved-state restoration and starts from initialFitHandle. It serves both
    // as the list the user edits and as the sources passed to the graph.
    val fits = rememberSaveableListOfGraphSources<GraphFit>(initialFitHandle)
    // Passes an empty column-width list and a cell lambda that does nothing, so no extra per-fit
    // cells are drawn. The next colour is picked from the fits already present.
    GraphPaneScaffold(
        graph = { graph(fits, it) },
        params = { GraphSourceList("Fits", fits, fits, emptyList(), { _, _ -> }, nextGraphSourceColor(fits), it) }
    )
}

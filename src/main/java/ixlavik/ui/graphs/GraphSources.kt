package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.LineStyle
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import eve.data.SensorType
import eve.data.asSensorStrength
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.launch

/** Something drawn in a graph in its own colour: a fit or a target. */
interface GraphSource {
    val color: Color
    val name: String
    val lineStyle: LineStyle get() = LineStyle(color)
}

/** A stored fit in a graph; as an ECM target it has its ship's sensors. */
class GraphFit(val fitHandle: FitHandle, val fit: Fit, override val color: Color) : EcmTarget {
    override val name get() = fitHandle.storedFit.name
    override val sensorType get() = fit.targeting.sensors.type
    override val sensorStrength get() = fit.targeting.sensors.strength.value
    override val ecmResistance get() = fit.electronicWarfare.ecmResistance.value
}

/** What ECM is tried against: a fit, or a [Virtual] target with given sensors. */
sealed interface EcmTarget : GraphSource {
    val sensorType: SensorType
    val sensorStrength: Double
    /** The fraction by which the target's ECM resistance reduces jam chances. */
    val ecmResistance: Double

    data class Virtual(override val color: Color, override val sensorType: SensorType, override val sensorStrength: Double) : EcmTarget {
        override val name get() = "Virtual (${sensorType.shortDisplayName} ${sensorStrength.asSensorStrength()})"
        override val ecmResistance get() = 0.0
    }
}

private val GraphSourceColors = listOf(0xFF2196F3, 0xFFF44336, 0xFF4CAF50, 0xFFFF9800, 0xFF9C27B0, 0xFF00BCD4).map { Color(it) }

/** The first source colour that [sources] don't use, or null when all are used. */
fun nextGraphSourceColor(sources: List<GraphSource>): Color? = GraphSourceColors.firstOrNull { color -> sources.none { it.color == color } }

private fun GraphSource.savedForm() = when (this) {
    is GraphFit -> "F,${fitHandle.fitId},${color.toArgb()}"
    is EcmTarget.Virtual -> "V,${color.toArgb()},${sensorType.name},$sensorStrength"
    else -> null
}

/**
 * The sources of a graph pane, kept while the pane is away; starts with [initialFitHandle]'s fit, if any.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T : GraphSource> rememberSaveableListOfGraphSources(initialFitHandle: FitHandle? = null): SnapshotStateList<T> {
    var saved by rememberSaveable { mutableStateOf(listOfNotNull(initialFitHandle?.let { "F,${it.fitId},${GraphSourceColors[0].toArgb()}" })) }
    val sources = remember {
        mutableStateListOf<T>().apply {
            for (p in saved.map { it.split(',') }.filter { it[0] == "V" })
                add(EcmTarget.Virtual(Color(p[1].toInt()), SensorType.valueOf(p[2]), p[3].toDouble()) as T)
        }
    }
    LaunchedEffect(sources) {
        for (p in saved.map { it.split(',') }.filter { it[0] == "F" }) {
            val handle = IxlavikContext.fits.handleById(p[1].toInt()) ?: continue
            sources.add(GraphFit(handle, IxlavikContext.fits.engineFitOf(handle), Color(p[2].toInt())) as T)
        }
        snapshotFlow { sources.mapNotNull { it.savedForm() } }.collect { saved = it }
    }
    return sources
}

/**
 * A titled list of graph sources, each with its colour, its name, the [infoColumnWidths] columns
 * filled by [infoCells] and a remove button; stored fits chosen from a menu are added to [fitsList]
 * in [nextColor], which is null when no more may be added.
 */
@Composable
fun <T : GraphSource> GraphSourceList(
    title: String,
    sources: MutableList<T>,
    fitsList: MutableList<in GraphFit>,
    infoColumnWidths: List<Dp>,
    infoCells: @Composable GridScope.GridRowScope.(source: T, firstColumnIndex: Int) -> Unit,
    nextColor: Color?,
    modifier: Modifier,
) {
    Column(modifier) {
        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
        SimpleGrid(listOf(20.dp, 160.dp) + infoColumnWidths + 32.dp) {
            sources.toList().forEachIndexed { index, source ->
                row(index) {
                    cell(0) { Box(Modifier.size(12.dp).background(source.color)) }
                    cell(1, alignment = Alignment.CenterStart) { Text(source.name, maxLines = 1, overflow = TextOverflow.Ellipsis) }
                    infoCells(source, 2)
                    cell(2 + infoColumnWidths.size) {
                        IconButton(onClick = { sources.remove(source) }, Modifier.size(24.dp)) {
                            Icon(Icons.Default.Close, contentDescription = "Remove")
                        }
                    }
                }
            }
        }
        var menuOpen by remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()
        Box {
            TextButton(onClick = { menuOpen = true }, enabled = nextColor != null) { Text("Add Fit…") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                for (handle in IxlavikContext.fits.handles) {
                    DropdownMenuItem(onClick = {
                        menuOpen = false
                        if (nextColor != null)
                            coroutineScope.launch { fitsList.add(GraphFit(handle, IxlavikContext.fits.engineFitOf(handle), nextColor)) }
                    }) {
                        Text(handle.storedFit.name)
                    }
                }
            }
        }
    }
}

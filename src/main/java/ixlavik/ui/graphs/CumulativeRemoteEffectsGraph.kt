package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.asDistance
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** The summed effect of a source's modules and drones on a target at a distance. */
fun interface CumulativeEffectComputation {
    fun effectAt(modules: List<Module>, drones: List<DroneGroup>, distance: Double): Double
}

internal fun Fit.activeModules() = modules.all.filter { it.state >= Module.State.ACTIVE }

internal fun Fit.activeDroneGroups() = drones.all.filter { it.active }

/**
 * A graph of the effect of each source's relevant active modules (and drones, when [includeDrones])
 * on each target over distance. The distance axis reaches [sliderMaxFactor] times the farthest
 * optimal plus twice the falloff of the relevant modules. With several sources, each line has the
 * colour of its source, else that of its target.
 */
@Composable
fun <T : GraphSource> CumulativeRemoteEffectsGraph(
    sources: List<GraphFit>,
    targets: List<T>,
    moduleIsRelevant: (Module) -> Boolean,
    droneGroupIsRelevant: (DroneGroup) -> Boolean,
    includeDrones: Boolean,
    effectComputation: (List<Module>, List<DroneGroup>, GraphFit, T) -> CumulativeEffectComputation,
    formatValue: (Double) -> String,
    sliderMaxFactor: Double,
    modifier: Modifier,
) {
    val modulesBySource = sources.associateWith { it.fit.activeModules().filter(moduleIsRelevant) }
    val lines = sources.flatMap { source ->
        val modules = modulesBySource.getValue(source)
        val drones = if (includeDrones) source.fit.activeDroneGroups().filter(droneGroupIsRelevant) else emptyList()
        targets.map { target ->
            val computation = effectComputation(modules, drones, source, target)
            val lineStyle = (if (sources.size > 1) source else target).lineStyle
            GraphLine("${source.name} → ${target.name}", { computation.effectAt(modules, drones, it) }, 2f, lineStyle)
        }
    }
    val maxDistance = sliderMaxFactor * (modulesBySource.values.flatten()
        .maxOfOrNull { (it.optimalRange?.value ?: 0.0) + 2 * (it.falloffRange?.value ?: 0.0) }
        ?.takeIf { it > 0 } ?: 100_000.0)
    val maxValue = lines.maxOfOrNull { line -> (0..50).maxOf { line.line(maxDistance * it / 50) } }?.takeIf { it > 0 } ?: 1.0
    BasicGraph(modifier, 0.0..maxDistance, 0.0..maxValue * 1.1, Double::asDistance, formatValue, lines)
}

/*
 * Plots the distance each fit covers against time, computed by distanceTravelled from its
 * propulsion's max velocity, mass and inertia modifier. The public pane passes the starting fit
 * handle to FitsGraphPane, which calls back with the fit list and a modifier for the private
 * graph.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.asDistance
import eve.data.millisAsTimeSec
import ixlavik.FitHandle
import ixlavik.fitting.distanceTravelled

@Composable
fun DistanceTravelledGraphPane(initialFitHandle: FitHandle?) {
    FitsGraphPane(initialFitHandle) { fits, paneModifier ->
        DistanceTravelledGraph(fits, paneModifier)
    }
}

@Composable
private fun DistanceTravelledGraph(fits: List<GraphFit>, modifier: Modifier) {
    val maxDisplayedTime = 60.0
    // The y-axis top is the greatest distance any fit reaches at 60 s, plus 10,000 of headroom; a
    // fit reaching 50,000 gives 60,000, and an empty fit list falls back to 100,000.
    val maxDisplayedDistance = fits.maxOfOrNull { fit ->
        distanceTravelled(
            fit.fit.propulsion.maxVelocity,
            fit.fit.propulsion.mass.value,
            fit.fit.propulsion.inertiaModifier.value,
            maxDisplayedTime
        )
    }?.let { it + 10000 } ?: 100_000.0

    // X values are seconds, so the label formatter multiplies by 1000 for the millisecond
    // formatter; 1.5 becomes 1500.
    BasicGraph(
        modifier,
        0.0..maxDisplayedTime,
        0.0..maxDisplayedDistance,
        xLabelFormatter = { (it * 1000).millisAsTimeSec() },
        Double::asDistance,
        lines = fits
            .map {
                // Propulsion and max velocity are read once per fit here rather than on every
                // sampled time.
                val prop = it.fit.propulsion
                val maxVelocity = prop.maxVelocity

                GraphLine(
                    title = it.name,
                    line = { time ->
                        distanceTravelled(
                            maxVelocity,
                            prop.mass.value,
                            prop.inertiaModifier.value,
                            time
                        )
                    },
                    lineThickness = 2f,
                    lineStyle = it.lineStyle
                )
            }
    )
}

/*
 * Plots speed against time for each fit. SpeedGraphPane lets FitsGraphPane supply the chosen fits.
 * SpeedGraph sizes both axes from the fits' propulsion and draws one acceleration curve per fit
 * through BasicGraph.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import compose.widgets.GraphLine

import eve.data.millisAsTimeSec

import ixlavik.FitHandle
import ixlavik.fitting.timeToFractionOfMaxVelocity
import ixlavik.fitting.velocity

@Composable
fun SpeedGraphPane(initialFitHandle: FitHandle?) {
    FitsGraphPane(initialFitHandle) { fits, graphModifier ->
        SpeedGraph(fits, graphModifier)
    }
}

@Composable
private fun SpeedGraph(
    fits: List<GraphFit>,
    modifier: Modifier
) {
    val displayedMaxVelocity = fits.maxOfOrNull { it.fit.propulsion.maxVelocity }
    // The speed axis reaches 10% above the fastest fit, so a max velocity of 250 gives a top of
    // 275. With no fits it falls back to 1000.
    val maxDisplayedSpeed = if (displayedMaxVelocity == null) 1_000.0 else 1.1 * displayedMaxVelocity
    // The time axis lasts until the slowest-accelerating fit reaches 99.5% of its max velocity, or
    // 30 seconds when there are no fits.
    val maxDisplayedTime =
        fits.maxOfOrNull {
            timeToFractionOfMaxVelocity(
                it.fit.propulsion.mass.value,
                it.fit.propulsion.inertiaModifier.value,
                0.995
            )
        } ?: 30.0

    val timeRange = 0.0 .. maxDisplayedTime
    val speedRange = 0.0 .. maxDisplayedSpeed

    // remember keeps the same formatter across recompositions. Seconds are turned into
    // milliseconds before formatting.
    val timeLabel: (xValue: Double) -> String = remember {
        { xValue: Double -> (xValue * 1_000).millisAsTimeSec() }
    }
    val speedLabel: (yValue: Double) -> String = remember { SpeedAxisFormatter }

    val lines =
        fits.map {
            val propulsion = it.fit.propulsion
            val maxVelocity = propulsion.maxVelocity

            // Each curve captures its fit's max velocity, mass and inertia modifier, and gives the
            // velocity at the given time.
            GraphLine(it.name, { time ->
                velocity(maxVelocity, propulsion.mass.value, propulsion.inertiaModifier.value, time)
            }, lineThickness = 2f, lineStyle = it.lineStyle)
        }

    BasicGraph(
        modifier,
        timeRange,
        speedRange,
        timeLabel,
        speedLabel,
        lines = lines
    )
}

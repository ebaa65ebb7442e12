/*
 * Builds the short text and hover tooltip shown in the fit editor's range column for a module or a
 * drone group. For a module, the first source found wins: the module's optimal range, then the
 * loaded charge's missile range, then its warp disruption range, then its stasis webification
 * range. For drones, an MWD speed replaces the range as the main text. Tooltip rows are built as
 * lists of ValueWithDescription and drawn by ValueWithDescriptionTable inside the tooltip lambda.
 * Tooltip distances use one decimal place.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import eve.data.asDistance
import eve.data.asDistanceWithPrecision
import eve.data.asRange
import eve.data.asSpeed
import eve.data.asTrackingSpeed
import eve.data.fractionAsPercentage
import eve.data.millisAsTimeSec
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.MissileRange
import ixlavik.fitting.Module
import ixlavik.ui.widgets.TextAndTooltip
import kotlin.math.ceil

@Composable
fun displayedModuleRange(module: Module): TextAndTooltip? {
    val optimal = module.optimalRange?.value
    val falloff = module.falloffRange?.value
    val trackingSpeed = module.trackingSpeed?.value

    // Falloff and tracking speed are only shown next to an optimal range, so a module with falloff
    // but no optimal still falls through to the charge checks.
    when {
        optimal != null -> return optimalFalloffAndTrackingDisplayedRange(optimal, falloff, trackingSpeed)
        else -> {
            // Every value read from loadedCharge is null when no charge is loaded, so the
            // remaining branches all fail and the function returns null.
            val loadedCharge = module.loadedCharge
            val missileRange = loadedCharge?.missileRange
            val missileVelocity = loadedCharge?.missileVelocity?.value
            val missileFlightTime = loadedCharge?.missileFlightTime?.value
            val explosionRadius = loadedCharge?.missileExplosionRadius?.value
            val explosionVelocity = loadedCharge?.missileExplosionVelocity?.value

            when {
                missileRange != null -> return missileDisplayedRange(
                    missileRange,
                    missileVelocity,
                    missileFlightTime,
                    explosionRadius,
                    explosionVelocity
                )
                else -> {
                    // Warp disruption range is checked only after missile range is missing, and
                    // webification range only after that, so a charge with several of these shows
                    // just the first.
                    val warpDRange: Double? = loadedCharge?.warpDisruptionRange?.value
                    when {
                        warpDRange != null -> return displayedRange(warpDRange)
                        else -> {
                            val stasisWRange: Double? =
                                loadedCharge?.stasisWebificationRange?.value
                            when {
                                stasisWRange != null -> return displayedRange(stasisWRange)
                            }
                        }
                    }
                }
            }
        }
    }

    // A null result lets the caller show nothing for modules with no range at all.
    return null
}

/**
 * The main text uses the plain distance format, while the single tooltip row uses the one-decimal
 * format.
 */
private fun displayedRange(range: Double): TextAndTooltip {
    return TextAndTooltip(
        primaryText = range.asDistance(),
        tooltip = {
            ValueWithDescriptionTable(
                ValueWithDescription(
                    value = range.asTooltipDistance(),
                    description = "range"
                )
            )
        }
    )
}

@Composable
fun displayedDroneRange(droneGroup: DroneGroup): TextAndTooltip {
    // A drone group's optimal range is not nullable, unlike a module's, so the fallback branch
    // always has a value to show.
    val optimal = droneGroup.optimalRange.value
    val falloff = droneGroup.falloffRange?.value
    val trackingSpeed = droneGroup.trackingSpeed?.value
    val mwdSpeed = droneGroup.mwdSpeed?.value

    // The MWD branch returns from the function directly, so `range` only ever holds the result of
    // the else branch.
    val range = when {
        mwdSpeed != null -> {
            val formattedSpeed = mwdSpeed.asSpeed()
            return TextAndTooltip(
                primaryText = formattedSpeed,
                tooltip = {
                    val items = listOf(ValueWithDescription(formattedSpeed, "speed")) + optimalFalloffAndTrackingTooltipItems(
                        optimal,
                        falloff,
                        trackingSpeed,
                    )
                    ValueWithDescriptionTable(items)
                }
            )
        }
        else -> optimalFalloffAndTrackingDisplayedRange(optimal, falloff, trackingSpeed)
    }

    return range
}

private fun optimalFalloffAndTrackingDisplayedRange(
    optimal: Double,
    falloff: Double?,
    trackingSpeed: Double?,
): TextAndTooltip {
    return TextAndTooltip(
        primaryText = asRange(optimal, falloff),
        tooltip = {
            ValueWithDescriptionTable(
                optimalFalloffAndTrackingTooltipItems(optimal, falloff, trackingSpeed)
            )
        }
    )
}

private fun trackingSpeedTooltipItem(trackingSpeed: Double): ValueWithDescription {
    return ValueWithDescription(
        value = trackingSpeed.asTrackingSpeed(),
        description = "tracking speed"
    )
}

private fun falloffTooltipItem(falloff: Double): ValueWithDescription {
    return ValueWithDescription(
        value = falloff.asTooltipDistance(),
        description = "falloff range"
    )
}

private fun optimalFalloffAndTrackingTooltipItems(
    optimal: Double,
    falloff: Double?,
    trackingSpeed: Double?
): List<ValueWithDescription> {
    // The capacity of 2 is only a starting size; up to three rows can be added, and the optimal
    // row is always first.
    return buildList(2) {
        add(optimalTooltipItem(optimal))

        // A zero falloff is left out, so weapons without falloff show only optimal and tracking.
        if (falloff != null && falloff != 0.0) {
            add(falloffTooltipItem(falloff))
        }

        if (trackingSpeed != null) {
            add(trackingSpeedTooltipItem(trackingSpeed))
        }
    }
}

private fun optimalTooltipItem(optimal: Double): ValueWithDescription {
    return ValueWithDescription(
        value = optimal.asTooltipDistance(),
        description = "optimal range"
    )
}

private fun missileDisplayedRange(
    range: MissileRange,
    velocity: Double?,
    flightTime: Double?,
    explosionRadius: Double?,
    explosionVelocity: Double?
): TextAndTooltip {
    // The first three rows are always present; the four that follow are each added only when their
    // value is non-null, so the list holds between three and seven rows.
    val tooltipItems = buildList(5) {
        add(
            ValueWithDescription(
                value = range.shortRange.asTooltipDistance(),
                description = "with ${range.shortProbability.asTooltipChance()} chance"
            )
        )
        add(
            ValueWithDescription(
                value = range.longRange.asTooltipDistance(),
                description = "with ${range.longProbability.asTooltipChance()} chance"
            )
        )
        add(
            ValueWithDescription(
                value = range.averageRange.asTooltipDistance(),
                description = "avg. flight distance"
            )
        )

        if (velocity != null) {
            add(
                ValueWithDescription(
                    value = velocity.asSpeed(),
                    description = "flight velocity"
                )
            )
        }

        // Flight time arrives in milliseconds and is shown as seconds.
        if (flightTime != null) {
            add(
                ValueWithDescription(
                    value = flightTime.millisAsTimeSec(),
                    description = "flight time"
                )
            )
        }

        // Unlike the range rows, the explosion radius uses the plain distance format rather than
        // the one-decimal tooltip format.
        if (explosionRadius != null) {
            add(
                ValueWithDescription(
                    value = explosionRadius.asDistance(),
                    description = "explosion radius"
                )
            )
        }

        if (explosionVelocity != null) {
            add(
                ValueWithDescription(
                    value = explosionVelocity.asSpeed(),
                    description = "explosion velocity"
                )
            )
        }
    }

    return TextAndTooltip(
        primaryText = range.asString(),
        tooltip = {
            ValueWithDescriptionTable(tooltipItems)
        }
    )
}

private fun Double.asTooltipChance(): String = fractionAsPercentage(1)

private fun Double.asTooltipDistance(): String = asDistanceWithPrecision(1)

private fun MissileRange.asString(): String {
    // Ranges are in meters. The short end is truncated and the long end is rounded up, so the
    // shown interval covers the whole range. For example, 12,345 and 45,001 become "12–46 km",
    // with a narrow no-break space before the unit.
    val minInt = (shortRange / 1000).toInt()
    val maxInt = ceil(longRange / 1000).toInt()
    return "$minInt–$maxInt\u202fkm"
}

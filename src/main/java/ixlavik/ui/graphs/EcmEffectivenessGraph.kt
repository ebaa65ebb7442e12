/*
 * Draws a graph of how well jamming fits can jam ECM targets as distance changes. A target is
 * either a fit or a virtual target with a chosen sensor type and strength.
 * EcmEffectivenessGraphPane holds both saveable source lists and the ECM graph settings, and hands
 * them to the graph and to the parameter panel that edits them. At each distance the graph shows
 * either the chance of an immediate jam (chanceToJam) or the fraction of time jammed
 * (timeSpentJammed). Module strength is scaled by effectAtDistance at the graph distance, while
 * drone strength is always taken at distance 0.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.widgets.GridScope
import compose.widgets.RaisedButtonWithText
import compose.widgets.rememberAppendSuffixTransformation

import eve.data.SensorType
import eve.data.asSensorStrength
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.toDecimalWithPrecisionAtMost

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Module
import ixlavik.fitting.ModuleOrDrone
import ixlavik.fitting.effectAtDistance
import ixlavik.fitting.jamChance
import ixlavik.fitting.timeFractionJammed
import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.RadioButtonWithText
import ixlavik.utils.TextDropdownField

@Composable
internal fun EcmEffectivenessGraphPane(initialFitHandle: FitHandle?) {
    // Only the jamming list is seeded with initialFitHandle; the target list starts empty and is
    // filled by the effect below.
    val jammingFits = rememberSaveableListOfGraphSources<GraphFit>(initialFitHandle)
    val ecmTargets = rememberSaveableListOfGraphSources<EcmTarget>()
    val showChanceToJam = IxlavikContext.settings.graphs.ecm.showChanceToJam
    val includeDrones = IxlavikContext.settings.graphs.ecm.includeDrones
    val virtualTargetSensorType = IxlavikContext.settings.graphs.ecm.virtualTargetSensorType
    val virtualTargetSensorStrength = IxlavikContext.settings.graphs.ecm.virtualTargetSensorStrength

    // The !! requires nextGraphSourceColor to return a color for an empty list, since that color
    // goes to the first virtual target.
    val defaultColor = nextGraphSourceColor(emptyList())!!
    // This runs after composition and adds a default virtual target only when there are no
    // targets. A rerun for a new initialFitHandle leaves existing targets untouched instead of
    // adding another one. The target's sensor type and strength come from the last values saved in
    // settings.
    LaunchedEffect(initialFitHandle) {
        if (ecmTargets.isEmpty()) {
            ecmTargets.add(EcmTarget.Virtual(defaultColor, virtualTargetSensorType.value, virtualTargetSensorStrength.value))
        }
    }

    GraphPaneScaffold(
        graph = {
            EcmEffectivenessGraph(
                jammingFits,
                ecmTargets,
                includeDrones.value,
                showChanceToJam.value,
                it,
            )
        },
        params = {
            EcmEffectivenessGraphParams(
                jammingFits,
                ecmTargets,
                showChanceToJam,
                includeDrones,
                virtualTargetSensorType,
                virtualTargetSensorStrength,
                it,
            )
        }
    )
}

@Composable
private fun EcmEffectivenessGraph(
    jammingFits: List<GraphFit>,
    ecmTargets: List<EcmTarget>,
    includeDrones: Boolean,
    showChanceToJam: Boolean,
    modifier: Modifier,
) {
    // A module or drone group counts only if at least one sensor type in its ecmStrength map has a
    // non-null strength; others are left out of the graph.
    val moduleIsRelevant: (Module) -> Boolean = remember { { it.ecmStrength.values.any { strength -> strength != null } } }
    val droneGroupIsRelevant: (DroneGroup) -> Boolean = remember { { it.ecmStrength.values.any { strength -> strength != null } } }
    // This is keyed on showChanceToJam, so toggling the mode creates a new lambda and the graph
    // recomputes. The outer module and drone lists are ignored; the inner computation uses the
    // lists it receives for each distance.
    val effectComputation: (List<Module>, List<DroneGroup>, GraphFit, EcmTarget) -> CumulativeEffectComputation = remember(showChanceToJam) {
        { _, _, jammer, target ->
            CumulativeEffectComputation { modules, drones, distance ->
                if (showChanceToJam) {
                    chanceToJam(modules, drones, jammer, target, distance)
                } else {
                    timeSpentJammed(modules, drones, jammer, target, distance)
                }
            }
        }
    }
    // Both modes produce a fraction, so values are shown as percentages with at most one decimal
    // place.
    val formatValue: (Double) -> String = remember { { it.fractionAsPercentageWithPrecisionAtMost(1) } }

    CumulativeRemoteEffectsGraph(
        sources = jammingFits,
        targets = ecmTargets,
        moduleIsRelevant = moduleIsRelevant,
        droneGroupIsRelevant = droneGroupIsRelevant,
        includeDrones = includeDrones,
        effectComputation = effectComputation,
        formatValue = formatValue,
        sliderMaxFactor = 1.05,
        modifier = modifier,
    )
}

@Composable
private fun EcmEffectivenessGraphParams(
    jammingFits: MutableList<GraphFit>,
    ecmTargets: MutableList<EcmTarget>,
    showChanceToJam: MutableState<Boolean>,
    includeDrones: MutableState<Boolean>,
    virtualTargetSensorType: MutableState<SensorType>,
    virtualTargetSensorStrength: MutableState<Double>,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.larger, Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        // A source can be added only while one side has at most one entry. For example, with 2
        // fits and 1 target, another fit can be added, but adding a target gives null because
        // jammingFits.size is 2. So several fits can only be compared against one target, and the
        // other way round.
        val nextJammingFitColor = nextGraphSourceColor(jammingFits)
        GraphSourceList(
            "Jamming Fits",
            jammingFits,
            jammingFits,
            emptyList(),
            { _, _ -> },
            nextJammingFitColor?.takeIf { jammingFits.isEmpty() || ecmTargets.size <= 1 },
            Modifier.fillMaxHeight().weight(1f, fill = false),
        )

        // A null color here means no colors are left, which AddVirtualEcmTarget reports as the
        // target limit.
        val nextTargetColor = nextGraphSourceColor(ecmTargets)
        GraphSourceList(
            "ECM Targets",
            ecmTargets,
            ecmTargets,
            listOf(60.dp, 50.dp),
            { target, firstColumnIndex -> EcmTargetRowInfoCells(target, firstColumnIndex) },
            nextTargetColor?.takeIf { ecmTargets.isEmpty() || jammingFits.size <= 1 },
            Modifier.fillMaxHeight().weight(1.2f, fill = false),
        )

        AddVirtualEcmTarget(ecmTargets, nextTargetColor, virtualTargetSensorType, virtualTargetSensorStrength)

        Column(
            modifier = Modifier.width(IntrinsicSize.Max).fillMaxHeight(),
            verticalArrangement = Arrangement.Bottom,
        ) {
            Text(text = "Show:", overflow = TextOverflow.Ellipsis, maxLines = 1)
            Spacer(Modifier.height(IxlavikTheme.spacing.xxsmall))
            RadioButtonWithText(
                label = "Chance of immediate jam",
                selected = showChanceToJam.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = { showChanceToJam.value = true },
            )
            RadioButtonWithText(
                label = "Percentage of time jammed",
                selected = !showChanceToJam.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = { showChanceToJam.value = false },
            )
            Spacer(Modifier.height(IxlavikTheme.spacing.large))
            CheckboxedText(
                label = "Include ECM drones",
                value = includeDrones,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Fills the two extra target columns, starting at firstColumnIndex, so its column count must match
 * the two widths given to the target list.
 */
@Composable
private fun GridScope.GridRowScope.EcmTargetRowInfoCells(
    source: EcmTarget,
    firstColumnIndex: Int,
) {
    cell(firstColumnIndex, alignment = Alignment.CenterStart) {
        Text(
            text = source.sensorType.shortDisplayName,
            modifier = Modifier.tooltip("Sensor Type"),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
    cell(firstColumnIndex + 1, alignment = Alignment.CenterEnd) {
        Text(
            text = source.sensorStrength.asSensorStrength(),
            modifier = Modifier.tooltip("Sensor Strength"),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun AddVirtualEcmTarget(
    ecmTargets: MutableList<EcmTarget>,
    nextVirtualTargetColor: Color?,
    defaultSensorType: MutableState<SensorType>,
    defaultSensorStrength: MutableState<Double>,
) {
    // The fixed height lets the weighted spacer below push the add button to the bottom. Windows
    // gets 6 dp more height.
    Column(modifier = Modifier
        .height(if (hostOs == OS.Windows) 226.dp else 220.dp)
        .width(230.dp)
    ) {
        Text(
            text = "Virtual ECM Target",
            style = IxlavikTheme.textStyles.mediumHeading,
        )
        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // The field starts from the saved default only on first composition; later changes to
        // settings do not reset what the user has typed.
        var sensorType by rememberSaveable { mutableStateOf(defaultSensorType.value) }
        TextDropdownField(
            options = SensorType.entries,
            value = sensorType,
            onValueChange = { _, t -> sensorType = t },
            label = "Sensor Type",
        )

        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // The strength is kept as raw text so any input can be typed in. Its parsed value is
        // derived, so for example "12,5" or an empty field gives null. That marks the field as an
        // error and disables the add button.
        var sensorStrength by rememberSaveable { mutableStateOf(defaultSensorStrength.value.toDecimalWithPrecisionAtMost(1)) }
        val sensorStrengthDecimal by remember { derivedStateOf { sensorStrength.toDoubleOrNull() } }
        IxlavikTheme.TextField(
            value = sensorStrength,
            label = { Text("Sensor Strength") },
            isError = sensorStrengthDecimal == null,
            visualTransformation = rememberAppendSuffixTransformation { "\u202Fpts" },
            onValueChange = { sensorStrength = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
        )

        Spacer(Modifier.height(IxlavikTheme.spacing.medium).weight(1f))
        // Each click appends a new virtual target, even if it is identical to an existing one. The
        // click also saves the chosen type and strength as defaults for the next pane.
        RaisedButtonWithText(
            text = "Add Virtual ECM Target",
            onClick = {
                val definiteSensorStrength = sensorStrengthDecimal!!
                ecmTargets += EcmTarget.Virtual(
                    color = nextVirtualTargetColor!!,
                    sensorType = sensorType,
                    sensorStrength = definiteSensorStrength,
                )
                defaultSensorType.value = sensorType
                defaultSensorStrength.value = definiteSensorStrength
            },
            modifier = Modifier.fillMaxWidth().then(
                if (nextVirtualTargetColor == null) {
                    // When both problems apply, the target limit takes priority over the invalid
                    // strength in the tooltip.
                    Modifier.tooltip("Max. targets reached")
                } else if (sensorStrengthDecimal == null) {
                    Modifier.tooltip("Illegal sensor strength value")
                } else {
                    Modifier
                }
            ),
            enabled = nextVirtualTargetColor != null && sensorStrengthDecimal != null
        )
    }
}

/**
 * If the module or drone group has no entry for this sensor type, or the entry is null, the
 * strength is 0.0 before distance scaling.
 */
private fun ecmStrengthAtDistance(moduleOrDroneGroup: ModuleOrDrone<*>, distance: Double, sensorType: SensorType) =
    moduleOrDroneGroup.effectAtDistance(distance) { moduleOrDroneGroup.ecmStrength[sensorType]?.value ?: 0.0 }

/**
 * Drone groups are evaluated at distance 0, so their contribution does not drop as the graph
 * distance grows; only modules are scaled by distance.
 */
private fun chanceToJam(modules: List<Module>, droneGroups: List<DroneGroup>, jammer: GraphFit, target: EcmTarget, distance: Double) =
    jamChance(
        targetSensorType = target.sensorType,
        targetSensorStrength = target.sensorStrength,
        targetEcmResistance = target.ecmResistance,
        jammerModules = modules,
        moduleSensorStrength = { module, sensorType -> ecmStrengthAtDistance(module, distance, sensorType) },
        jammerDroneGroups = droneGroups,
        droneSensorStrength = { droneGroup, sensorType -> ecmStrengthAtDistance(droneGroup, 0.0, sensorType) },
    )

/**
 * Passes the same inputs as chanceToJam, including zero-distance drones, so the two modes differ
 * only in jamChance versus timeFractionJammed.
 */
private fun timeSpentJammed(modules: List<Module>, droneGroups: List<DroneGroup>, jammer: GraphFit, target: EcmTarget, distance: Double) =
    timeFractionJammed(
        targetSensorType = target.sensorType,
        targetSensorStrength = target.sensorStrength,
        targetEcmResistance = target.ecmResistance,
        jammerModules = modules,
        moduleSensorStrength = { module, sensorType -> ecmStrengthAtDistance(module, distance, sensorType) },
        jammerDroneGroups = droneGroups,
        droneSensorStrength = { droneGroup, sensorType -> ecmStrengthAtDistance(droneGroup, 0.0, sensorType) },
    )

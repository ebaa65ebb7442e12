package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.asPercentageWithPrecisionAtMost
import eve.data.asSensorStrength
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.fitting.Booster
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import ixlavik.ui.widgets.TextAndTooltip

/** [primaryText] with a tooltip table of (value, description) [rows]. */
private fun effectText(primaryText: String, rows: List<Pair<String, String>>) = TextAndTooltip(
    primaryText = primaryText,
    tooltip = { ValueWithDescriptionTable(rows.map { (value, description) -> ValueWithDescription(value, description) }) },
)

private fun percentage(value: Double) = value.asPercentageWithPrecisionAtMost(1, true)

/**
 * The attribute bonuses that [booster] gives, with its active side effects in the tooltip; null
 * when it gives none.
 */
@Composable
fun displayedBoosterEffect(fit: Fit, booster: Booster): TextAndTooltip? {
    val bonuses = booster.type.attributeValues.filterKeys { it.unit == "%" }.map { (attribute, value) ->
        percentage(value) to (attribute.displayName ?: attribute.name).lowercase()
    }
    if (bonuses.isEmpty()) return null
    val sideEffects = booster.type.sideEffects.filter { booster.isSideEffectActive(it) }.map {
        val attribute = it.penalizedAttribute
        percentage(booster.sideEffectMagnitude(it)) to "${(attribute.displayName ?: attribute.name).lowercase()} (side effect)"
    }
    return effectText(bonuses.joinToString { (value, description) -> "$value $description" }, bonuses + sideEffects)
}

/**
 * The damage per second of [droneGroup], with its volley in the tooltip, or the ECM strength of
 * each of its drones; null when it has neither.
 */
@Composable
fun displayedDroneEffect(droneGroup: DroneGroup): TextAndTooltip? {
    val dps = droneGroup.dps
    if (dps != null) {
        val dpsText = "${dps.toDecimalWithPrecisionAtMost(1)}\u202fdps"
        val volleyText = "${(droneGroup.volleyDamage ?: 0.0).toDecimalWithPrecisionAtMost(1)}\u202fHP"
        return effectText(dpsText, listOf(dpsText to "damage per second", volleyText to "volley damage"))
    }
    val ecmStrengths = droneGroup.ecmStrength.mapNotNull { (sensorType, strength) -> strength?.let { sensorType to it.value } }
    if (ecmStrengths.isEmpty()) return null
    return effectText(
        "${ecmStrengths.maxOf { it.second }.asSensorStrength()} ECM",
        ecmStrengths.map { (sensorType, strength) -> strength.asSensorStrength() to "${sensorType.displayName} ECM strength per drone" },
    )
}

/**
 * The main effect of [module] in short form, with each of its effects in the tooltip; null when it
 * shows none.
 */
@Composable
fun displayedModuleEffect(module: Module): TextAndTooltip? {
    val moduleInfo = ModuleInfo(module, module.appliedEffects)
    val sources = moduleEffectSources(module)
    val cellText = sources.firstNotNullOfOrNull { it.valueOrMissingText(module.fit, moduleInfo, true) } ?: return null
    val rows = sources.mapNotNull { source ->
        source.valueOrMissingText(module.fit, moduleInfo, false)?.let { it.text to source.description }
    }
    return effectText(cellText.text, rows)
}

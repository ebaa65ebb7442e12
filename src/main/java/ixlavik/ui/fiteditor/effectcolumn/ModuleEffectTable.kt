/*
 * Decides which effect values each module shows in the fit editor's effect column, and in what
 * order. Each entry of the table pairs a predicate on the module with a DisplayedEffectSource.
 * moduleEffectSources keeps the entries whose predicate accepts the module, in table order.
 * displayedModuleEffect then uses the first source with a non-null cell text as the main effect
 * and every non-null text as a tooltip row. Most sources come from moduleValue, which reads a
 * composable value for the fit and module and formats it. The mass source from appliedEffect
 * instead sums the magnitudes of the module's applied effects on one property. Moving an entry
 * therefore changes which value a module shows in its cell.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import eve.data.typeid.isArmorRepairerInclAncillary
import eve.data.typeid.isInGroup
import eve.data.typeid.isMissileLauncher
import eve.data.typeid.isShieldBoosterInclAncillary
import eve.data.withUnit
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Shows [value] of the module, formatted by [format]; nothing when either is null. */
private fun <T> moduleValue(description: String, value: @Composable (Fit, Module) -> T?, format: (T) -> String?) =
    object : DisplayedEffectSource<ModuleInfo>(description) {
        // isCellDisplay is ignored, so the cell and the tooltip get the same text. When the value
        // is null, or format returns null, the result is null, and the source is skipped both as
        // the main effect and as a tooltip row.
        @Composable
        override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean) =
            valueOr(value(fit, affectingItemInfo.module)?.let(format), null)
    }

/** Shows the magnitude of the module's applied effects on the property [target] picks, else [missingText]. */
private fun appliedEffect(
    description: String,
    missingText: String,
    target: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?,
    format: (Double) -> String,
) = object : DisplayedEffectSource<ModuleInfo>(description) {
    // Unlike moduleValue, this never returns null, because missingText is a non-null String. With
    // no target property, no applied effects on it, or only null magnitudes, it shows missingText
    // marked as missing. That text can still become a module's main effect when no earlier source
    // has text.
    @Composable
    override fun valueOrMissingText(fit: Fit, affectingItemInfo: ModuleInfo, isCellDisplay: Boolean): ValueOrMissing? {
        // The keys are every property the module applies effects to; target picks one of them, or
        // null.
        val appliedEffects = affectingItemInfo.appliedEffects
        // Null magnitudes are dropped. For example, effects with magnitudes 500000.0 and null
        // leave [500000.0].
        val magnitudes = target(fit, appliedEffects.keys)?.let { appliedEffects[it] }.orEmpty().mapNotNull { it.magnitude }
        // Several effects on the same property are summed, so 2.0 and 3.0 show as 5.0. An empty
        // list becomes null before the sum, so "no effects" shows missingText rather than a zero.
        return valueOr(magnitudes.takeIf { it.isNotEmpty() }?.sum()?.let(format), missingText)
    }
}

/**
 * Adds a plus sign only when the value is above zero, so zero and negative values get none. For
 * example, 25.0 with "%" gives "+" followed by withUnit's text.
 */
private fun Double.signed(unit: String) = (if (this > 0) "+" else "") + withUnit(unit)

/**
 * Null when the clip value is null, which makes the moduleValue source using it show nothing.
 */
private fun perClip(value: Module.ValuePerClip<Double>, unit: String) = value.value?.withUnit(unit)

/**
 * Returns a predicate rather than a Boolean. A module qualifies when its type has any value for
 * the named attribute, including zero.
 */
private fun hasAttribute(name: String) = { module: Module -> module.type.attributeValue(name) != null }

/** Shows the module's bonus in percent, on modules with the [attribute]. */
private fun percentBonus(attribute: String, description: String, value: @Composable (Fit, Module) -> AttributeProperty<Double>?) =
    hasAttribute(attribute) to moduleValue(description, value) { it.value.signed("%") }

/**
 * A predicate matching modules whose type is in the group with this exact name.
 */
private fun inGroup(name: String) = { module: Module -> module.type.isInGroup(name) }

/**
 * Modules whose type has a chargeGroup1 attribute; only these get the damage per second and volley
 * damage entries.
 */
private val takesCharges = hasAttribute("chargeGroup1")

/**
 * A module counts as activated when its type has either a duration or a speed attribute; this
 * gates the cycle time entry at the end of the table.
 */
private fun isActivated(module: Module) = module.type.attributeValue("duration") != null || module.type.attributeValue("speed") != null

/**
 * Reads IxlavikContext.eveData on each call, so that context must be set up before
 * moduleEffectSources runs.
 */
private fun isArmorRepairer(module: Module) = IxlavikContext.eveData.isArmorRepairerInclAncillary(module.type)

private fun isRemoteArmorRepairer(module: Module) = RemoteArmorRepairerCapacitorNeedSource(IxlavikContext.eveData, module.type)

/**
 * Gates only the HP entries. The entries gated by isArmorRepairer alone (the EHP, per-clip and
 * clip timing rows) skip modules that pass only isRemoteArmorRepairer.
 */
private fun isLocalOrRemoteArmorRepairer(module: Module) = isArmorRepairer(module) || isRemoteArmorRepairer(module)

/**
 * Like isArmorRepairer, this reads IxlavikContext.eveData on every call.
 */
private fun isShieldBooster(module: Module) = IxlavikContext.eveData.isShieldBoosterInclAncillary(module.type)

/**
 * Any non-null spoolupCycles, even zero, enables the two spool-up entries.
 */
private fun spoolsUp(module: Module) = module.spoolupCycles != null

/** Which effect sources each module shows, in this order; the first with a text is its main effect. */
private val moduleEffectTable: List<Pair<(Module) -> Boolean, DisplayedEffectSource<ModuleInfo>>> = listOf(
    ::isLocalOrRemoteArmorRepairer to moduleValue("armor HP repaired per second", ModuleEffectSources.ARMOR_HP_REPAIR_RATE) { it.withUnit("HP/s") },
    ::isArmorRepairer to moduleValue("armor EHP repaired per second", ModuleEffectSources.ARMOR_EHP_REPAIR_RATE) { it.withUnit("EHP/s") },
    ::isLocalOrRemoteArmorRepairer to moduleValue("armor HP repaired per activation", ModuleEffectSources.ARMOR_HP_REPAIRED_PER_ACTIVATION) { it.withUnit("HP") },
    ::isArmorRepairer to moduleValue("armor EHP repaired per activation", ModuleEffectSources.ARMOR_EHP_REPAIRED_PER_ACTIVATION) { it.withUnit("EHP") },
    ::isArmorRepairer to moduleValue("armor HP repaired per clip", ModuleEffectSources.ANCILLARY_REPAIRED_ARMOR_HP_PER_CLIP) { perClip(it, "HP") },
    ::isArmorRepairer to moduleValue("armor EHP repaired per clip", ModuleEffectSources.ANCILLARY_REPAIRED_ARMOR_EHP_PER_CLIP) { perClip(it, "EHP") },
    ::isArmorRepairer to moduleValue("activations per clip", ModuleEffectSources.ANCILLARY_ARMOR_REPAIRER_ACTIVATIONS_PER_CLIP) { it.activations?.toString() },
    ::isArmorRepairer to moduleValue("to use a clip and reload", ModuleEffectSources.ANCILLARY_ARMOR_REPAIRER_TIME_PER_CLIP) { it.time?.withUnit("ms") },
    ::isShieldBooster to moduleValue("shield HP boosted per second", { f, m -> ShieldHpBoostRate(f, m) }) { it.withUnit("HP/s") },
    ::isShieldBooster to moduleValue("shield EHP boosted per second", { f, m -> ShieldEhpBoostRate(f, m) }) { it.withUnit("EHP/s") },
    ::isShieldBooster to moduleValue("shield HP boosted per activation", { f, m -> ShieldHpBoostedPerActivation(f, m) }) { it.withUnit("HP") },
    ::isShieldBooster to moduleValue("shield EHP boosted per activation", { f, m -> ShieldEhpBoostedPerActivation(f, m) }) { it.withUnit("EHP") },
    ::isShieldBooster to moduleValue("shield HP boosted per clip", ModuleEffectSources.ANCILLARY_BOOSTED_SHIELD_HP_PER_CLIP) { perClip(it, "HP") },
    ::isShieldBooster to moduleValue("shield EHP boosted per clip", ModuleEffectSources.ANCILLARY_BOOSTED_SHIELD_EHP_PER_CLIP) { perClip(it, "EHP") },
    ::isShieldBooster to moduleValue("activations per clip", ModuleEffectSources.ANCILLARY_SHIELD_BOOSTER_ACTIVATIONS_PER_CLIP) { it.activations?.toString() },
    ::isShieldBooster to moduleValue("to use a clip and reload", ModuleEffectSources.ANCILLARY_SHIELD_BOOSTER_TIME_PER_CLIP) { it.time?.withUnit("ms") },
    takesCharges to moduleValue("damage per second", { f, m -> totalDpsPropertySource(f, m) }) { it.withUnit("dps") },
    takesCharges to moduleValue("volley damage", { f, m -> totalVolleyDamagePropertySource(f, m) }) { it.withUnit("HP") },
    percentBonus("speedFactor", "maximum velocity bonus") { f, m -> speedFactorPropertySource(f, m) },
    percentBonus("signatureRadiusBonus", "signature radius bonus") { f, m -> signatureRadiusBonusPropertySource(f, m) },
    hasAttribute("massAddition") to appliedEffect("mass", "not active", { f, _ -> MassSource(f) }) { it.signed("kg") },
) + SensorType.entries.map { sensorType ->
    val ecmStrength = EcmStrengthProperty(sensorType)
    // Adds one entry per SensorType, in the enum's order, between the mass entry and the warp
    // scrambler entry. Each entry builds its EcmStrengthProperty once, when the top-level table is
    // initialised. It applies only to modules whose type has that sensor's ECM strength attribute.
    hasAttribute(sensorType.ecmStrengthAttributeName) to moduleValue("${sensorType.displayName} ECM strength", { f, m -> ecmStrength(f, m) }) { it.withUnit("pts") }
} + listOf(
    inGroup("Warp Scrambler") to
        moduleValue("warp disruption strength", { f, m -> WarpDisruptionStrengthProperty(f, m) }) { it.value.toDouble().withUnit("pts") },
    { m: Module -> m.loadedCharge?.stasisWebificationRange != null } to
        ChargePropertyEffectSource.fromProperty({ WebProbeStrength(it) }, "velocity of webified ships") { v: Double -> v.signed("%") },
    { m: Module -> m.type.isMissileLauncher } to
        ChargePropertyEffectSource.fromProperty({ ModuleEffectSourcesMissileFlightTime(it) }, "missile flight time") { v: Double -> v.withUnit("ms") },
    { m: Module -> m.type.isMissileLauncher } to
        ChargePropertyEffectSource.fromProperty({ ModuleEffectSourcesMissileExplosionRadius(it) }, "missile explosion radius") { v: Double -> v.withUnit("m") },
    ::spoolsUp to moduleValue("spool-up cycles", { f, m -> spoolupCyclesPropertySource(f, m) }) { it.value.toInt().toString() },
    ::spoolsUp to moduleValue("to spool up", { f, m -> spoolupTimePropertySource(f, m) }) { it.withUnit("ms") },
    hasAttribute("miningAmount") to moduleValue("mined per cycle", { f, m -> ModuleEffectSourcesMiningInfo(f, m) }) { it.amountPerCycle.withUnit("m³") },
    hasAttribute("miningAmount") to
        moduleValue("residue chance", { f, m -> ModuleEffectSourcesMiningResidue(f, m) }) { it.residueProbability?.times(100)?.withUnit("%") },
    hasAttribute("energyNeutralizerAmount") to
        moduleValue("energy neutralized per second", { f, m -> ModuleEffectSourcesProjectedEnergyNeutralizedPerSecond(f, m) }) { it.withUnit("GJ/s") },
    hasAttribute("energyNeutralizerAmount") to
        moduleValue("energy neutralized per activation", { f, m -> ModuleEffectSourcesProjectedEnergyNeutralized(f, m) }) { it.withUnit("GJ") },
    hasAttribute("powerTransferAmount") to
        moduleValue("energy siphoned per second", { f, m -> ModuleEffectSourcesProjectedEnergySiphonedPerSecond(f, m) }) { it.withUnit("GJ/s") },
    hasAttribute("powerTransferAmount") to
        moduleValue("energy siphoned per activation", { f, m -> ModuleEffectSourcesProjectedEnergySiphoned(f, m) }) { it.withUnit("GJ") },
    hasAttribute("structureDamageAmount") to
        moduleValue("structure HP repaired per second", { f, m -> structureHpRepairRateSource(f, m) }) { it.withUnit("HP/s") },
    hasAttribute("structureDamageAmount") to
        moduleValue("structure EHP repaired per second", { f, m -> structureEhpRepairRateSource(f, m) }) { it.withUnit("EHP/s") },
    hasAttribute("structureDamageAmount") to
        moduleValue("structure HP repaired per activation", { f, m -> structureHpRepairedPerActivationSource(f, m) }) { it.withUnit("HP") },
    hasAttribute("structureDamageAmount") to
        moduleValue("structure EHP repaired per activation", { f, m -> structureEhpRepairedPerActivationSource(f, m) }) { it.withUnit("EHP") },
    hasAttribute("mjfgRadius") to moduleValue("field radius", { f, m -> ModuleEffectSourcesMjfgRadius(f, m) }) { it.value.withUnit("m") },
    hasAttribute("mjdShipJumpCap") to
        moduleValue("ships jumped at most", { f, m -> ModuleEffectSourcesMjfgShipJumpCap(f, m) }) { it.value.toString() },
    hasAttribute("moduleReactivationDelay") to
        moduleValue("reactivation delay", { f, m -> ReactivationDelay(f, m) }) { it.value.withUnit("ms") },
    percentBonus("scanResolutionBonus", "scan resolution bonus") { f, m -> ScanResolutionBonusProperty(f, m) },
    percentBonus("maxTargetRangeBonus", "targeting range bonus") { f, m -> targetingRangeBonusPropertySource(f, m) },
    percentBonus("maxRangeBonus", "optimal range bonus") { f, m -> ModuleEffectSourcesOptimalRangeBonus(f, m) },
    percentBonus("trackingSpeedBonus", "tracking speed bonus") { f, m -> trackingSpeedBonusPropertySource(f, m) },
    percentBonus("missileVelocityBonus", "missile velocity bonus") { f, m -> ModuleEffectSourcesMissileVelocityBonus(f, m) },
    percentBonus("explosionDelayBonus", "missile flight time bonus") { f, m -> ModuleEffectSourcesMissileFlightTimeBonus(f, m) },
    inGroup("Warp Core Stabilizer") to
        moduleValue("warp stabilization strength", { f, m -> WarpStabilizationStrengthProperty(f, m) }) { (-it.value).toDouble().withUnit("pts") },
    inGroup("Data Miners") to moduleValue("virus strength", { f, m -> VirusStrengthProperty(f, m) }) { it.value.withUnit(null) },
    inGroup("Data Miners") to moduleValue("virus coherence", { f, m -> VirusCoherenceProperty(f, m) }) { it.value.withUnit(null) },
    inGroup("Data Miners") to moduleValue("virus element slots", { f, m -> VirusElementSlotsProperty(f, m) }) { it.value.toString() },
    percentBonus(SensorType.RADAR.strengthAttributeName + "Percent", "${SensorType.RADAR.displayName} sensor strength bonus") { f, m ->
        SensorStrengthBonusProperty(f, m)
    },
    percentBonus("scanStrengthBonus", "scan strength bonus") { f, m -> ScanStrengthBonusProperty(f, m) },
    inGroup("Ship Scanner") to moduleValue("scan time", { f, m -> ScanTimeProperty(f, m) }) { it.value.withUnit("ms") },
    inGroup("Scan Probe Launcher") to
        ChargePropertyEffectSource.fromProperty({ ModuleEffectSourcesMaxScanDeviation(it) }, "maximum scan deviation") { v: Double -> v.withUnit("AU") },
    inGroup("Scan Probe Launcher") to
        ChargePropertyEffectSource.fromProperty({ ModuleEffectSourcesProbeScanTime(it) }, "probe scan time") { v: Double -> v.withUnit("ms") },
    hasAttribute("reloadTime") to moduleValue("reload time", { f, m -> ReloadTime(f, m) }) { it.value.withUnit("ms") },
    ::isActivated to moduleValue("cycle time", { f, m -> ModuleDurationProperty(f, m) }) { it.value.withUnit("ms") },
)

/** The sources of the effects that [module] shows, in the table's order. */
internal fun moduleEffectSources(module: Module) = moduleEffectTable.filter { (appliesTo, _) -> appliesTo(module) }.map { it.second }

/*
 * Classifies module types by the name of their group, checking for armor repairers, shield
 * boosters, command bursts, missile launchers and remote armor repairers.
 */
package eve.data.typeid

import eve.data.EveData
import eve.data.ModuleType

internal fun ModuleType.isInGroup(vararg groupNames: String) = group.name in groupNames

fun EveData.isArmorRepairerInclAncillary(type: ModuleType) = type.isInGroup("Armor Repair Unit", "Ancillary Armor Repairer")

fun EveData.isShieldBoosterInclAncillary(type: ModuleType) = type.isInGroup("Shield Booster", "Ancillary Shield Booster")

val ModuleType.isCommandBurst get() = isInGroup("Command Burst")

/**
 * Matches by prefix: any group whose name begins with "Missile Launcher" counts.
 */
val ModuleType.isMissileLauncher get() = group.name.startsWith("Missile Launcher")

fun ModuleType.isRemoteArmorRepairerInclAncillary() =
    isInGroup("Remote Armor Repairer", "Ancillary Remote Armor Repairer", "Mutadaptive Remote Armor Repairer")

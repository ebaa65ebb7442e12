/*
 * Runs each module-type check over every module type in the loaded data and compares the names it
 * accepts. Ancillary and mutadaptive variants must count in the same family as the plain modules,
 * and no other module may match.
 */
package eve.data.typeid

import eve.data.EveData
import eve.data.ModuleType
import kotlin.test.Test
import kotlin.test.assertEquals

class TypeChecksTest {
    private val eveData = EveData.load()

    /**
     * Collects the names into a set, so the order of moduleTypes does not matter.
     */
    private fun namesWhere(check: (ModuleType) -> Boolean) =
        eveData.moduleTypes.filter(check).map { it.name }.toSet()

    @Test
    fun typeChecksFollowTheItemGroups() {
        assertEquals(setOf("Small Armor Repairer II", "Small Ancillary Armor Repairer"),
            namesWhere { eveData.isArmorRepairerInclAncillary(it) })
        assertEquals(setOf("Small Shield Booster II", "Small Ancillary Shield Booster"),
            namesWhere { eveData.isShieldBoosterInclAncillary(it) })
        assertEquals(setOf("Shield Command Burst I", "Armor Command Burst I"), namesWhere { it.isCommandBurst })
        assertEquals(setOf("Small Remote Armor Repairer II", "Small Mutadaptive Remote Armor Repairer I"),
            namesWhere { it.isRemoteArmorRepairerInclAncillary() })
    }
}

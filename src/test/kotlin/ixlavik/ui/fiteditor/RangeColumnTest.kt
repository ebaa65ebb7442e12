/*
 * Checks the range text shown for high-slot modules. A fit is created through the shared context,
 * and six modules are fitted with or without charges in one modification. The composable range
 * helper is then rendered for each module. Its primary texts are collected in module order and
 * compared with the expected strings. The tooltips invoked beside them are counted by their
 * optimal and falloff rows.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import eve.data.ChargeType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.TypeGroup
import ixlavik.IxlavikContext
import ixlavik.storage.StoredFit
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class RangeColumnTest {
    private val eveData get() = IxlavikContext.eveData

    /**
     * Unchecked cast: the caller's type argument must match the item's real kind, or the cast
     * fails where the value is used; getValue throws if no item has exactly that name.
     */
    private fun <T> type(name: String) = eveData.itemTypesByName.getValue(name) as T

    /**
     * Initializes the shared context on a fresh temporary directory so no stored fits carry over,
     * then stores a fit and returns its engine fit.
     */
    private fun newFit() = runBlocking {
        IxlavikContext.init(createTempDirectory().toFile())
        IxlavikContext.fits.engineFitOf(IxlavikContext.fits.add(StoredFit("Test", 626)))
    }

    @Test
    fun moduleRangeTakesTurretThenMissileThenWarpDisruptionThenWebProbe() = runComposeUiTest {
        val fit = newFit()
        val noFalloffTurret = ModuleType(
            1, "Test Turret", TypeGroup(1, "Test"), null, null,
            mapOf(eveData.attribute("maxRange") to 5000.0, eveData.attribute("falloff") to 0.0),
            ModuleSlotType.HIGH,
        )
        // Each pair's list index becomes its high-slot index, so this order fixes the order of the
        // expected texts; a null name sets no charge.
        val modulesAndCharges = listOf(
            type<ModuleType>("125mm Gatling AutoCannon II") to "Scourge Light Missile",
            type<ModuleType>("Light Missile Launcher II") to "Scourge Light Missile",
            type<ModuleType>("Interdiction Sphere Launcher I") to "Warp Disrupt Probe",
            type<ModuleType>("Interdiction Sphere Launcher I") to "Stasis Webification Probe",
            type<ModuleType>("5MN Microwarpdrive II") to null,
            noFalloffTurret to null,
        )
        runBlocking {
            IxlavikContext.fits.modify {
                modulesAndCharges.forEachIndexed { i, (moduleType, chargeName) ->
                    setCharge(fitModule(fit, ModuleSlotType.HIGH, i, moduleType), chargeName?.let { type<ChargeType>(it) })
                }
            }
        }
        val modules = fit.modules.all
        val texts = mutableListOf<String?>()
        setContent {
            // Cleared on every composition so a recomposition doesn't append a second set of texts
            // after the first.
            texts.clear()
            Column {
                for (module in modules) {
                    val range = displayedModuleRange(module)
                    texts += range?.primaryText
                    // The tooltips are composed inside the Column so their text nodes exist for
                    // the node counts below.
                    range?.tooltip?.invoke()
                }
            }
        }
        waitForIdle()
        // The null stays for the fifth module, which has no range; every other expected string
        // gets a narrow no-break space and km appended.
        assertEquals(
            listOf("1.2+4", "18–19", "20", "15", null, "5").map { it?.let { "$it\u202fkm" } },
            texts
        )
        // The autocannon has a falloff row, the turret with zero falloff none
        assertEquals(1, onAllNodesWithText("falloff range", substring = true).fetchSemanticsNodes().size)
        assertEquals(2, onAllNodesWithText("optimal range", substring = true).fetchSemanticsNodes().size)
    }
}

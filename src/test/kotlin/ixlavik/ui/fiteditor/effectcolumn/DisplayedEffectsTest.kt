/*
 * Verifies the texts of the fit editor's effect column in two ways. The first test builds a fit
 * directly on a FittingEngine with boosters and drone groups and reads the primary texts from the
 * display helpers inside composition. It then checks that resizing a drone group recomposes with a
 * new dps. The second test stores a fit in the shared context and fits modules in one
 * modification. It then renders the whole fit editor and hovers over cells to check their tooltip
 * rows.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import eve.data.ModuleSlotType
import ixlavik.IxlavikContext
import ixlavik.fitting.FittingEngine
import ixlavik.storage.StoredFit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.FitEditor
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DisplayedEffectsTest {
    /**
     * type() always looks items up here, including in the second test, which otherwise works
     * through the shared context.
     */
    private val eveData = EveData.load()
    private fun <T> type(name: String) = @Suppress("UNCHECKED_CAST") (eveData.itemTypesByName.getValue(name) as T)

    @Test
    fun boosterAndDroneEffectTexts() = runComposeUiTest {
        val engine = FittingEngine(eveData)
        val fit = engine.modify { newFit(type("Vexor")) }
        val exile = engine.modify { fitBooster(fit, type("Standard Exile Booster")) }
        val bluePill = engine.modify { fitBooster(fit, type("Standard Blue Pill Booster")) }
        val hammerheads = engine.modify { addDroneGroup(fit, type("Hammerhead II"), 5) }
        val hornets = engine.modify { addDroneGroup(fit, type("Hornet EC-300"), 2) }
        // Reassigned on every composition, so after the setSize change it holds the recomputed
        // texts.
        var texts = listOf<String?>()
        setContent {
            texts = listOf(
                displayedBoosterEffect(fit, exile)?.primaryText,
                displayedBoosterEffect(fit, bluePill)?.primaryText,
                displayedDroneEffect(hammerheads)?.primaryText,
                displayedDroneEffect(hornets)?.primaryText,
            )
        }
        // 5 drones of 14 HP x 1.92 every 4 s
        assertEquals(listOf("+20% armor repair amount bonus", "+20% shield boost amount bonus", "33.6\u202fdps", "1\u202fpts ECM"), texts)
        // Two of the five drones at the same per-drone rate: 33.6 x 2 / 5 = 13.44, shown as 13.4.
        engine.modify { setSize(hammerheads, 2) }
        waitForIdle()
        assertEquals("13.4\u202fdps", texts[2])
    }

    @Test
    fun moduleRowsShowTheirEffectsWithEachInTheTooltip() = runComposeUiTest {
        IxlavikContext.init(createTempDirectory().toFile())
        val handle = IxlavikContext.fits.add(StoredFit("Test", 587))
        runBlocking {
            val fit = IxlavikContext.fits.engineFitOf(handle)
            IxlavikContext.fits.modify {
                fitModule(fit, ModuleSlotType.LOW, 0, type("Small Armor Repairer II"))
                fitModule(fit, ModuleSlotType.MEDIUM, 0, type("5MN Microwarpdrive II"))
                fitModule(fit, ModuleSlotType.LOW, 1, type("Warp Core Stabilizer II"))
            }
        }
        setContent { IxlavikTheme { FitEditor(handle) } }
        // Hovers over the cell and advances the test clock one second so the tooltip shows, then
        // asserts each row. Afterwards it moves the pointer left of the cell so the next tooltip
        // starts closed.
        fun tooltipOf(cellText: String, vararg rows: String) {
            onNodeWithText(cellText).performMouseInput { moveTo(center); moveBy(Offset(1f, 0f)) }
            mainClock.advanceTimeBy(1000)
            for (row in rows) onNodeWithText(row).assertExists()
            onNodeWithText(cellText).performMouseInput { moveTo(topLeft.copy(x = -10f)) }
        }
        // 70 HP every 10 s; the Rifter's armor resonances sum to 2.7, so 7 HP/s is 7 x 4 / 2.7 EHP/s
        tooltipOf("7\u202fHP/s", "7\u202fHP/s armor HP repaired per second", "10.37\u202fEHP/s armor EHP repaired per second", "70\u202fHP armor HP repaired per activation")
        // An online MWD applies no effect on the fit's mass
        tooltipOf("+505%", "+500% signature radius bonus", "not active mass")
        // A stabilizer's negative warp disruption strength is its stabilization strength
        tooltipOf("1\u202fpts", "1\u202fpts warp stabilization strength")
    }
}

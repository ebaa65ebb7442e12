package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import ixlavik.fitting.FittingEngine
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class DisplayedEffectsTest {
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
        engine.modify { setSize(hammerheads, 2) }
        waitForIdle()
        assertEquals("13.4\u202fdps", texts[2])
    }
}

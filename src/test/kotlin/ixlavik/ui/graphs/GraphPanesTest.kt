/*
 * Exercises the graph panes through the shared context, with two helpers that store a fit and
 * resolve its engine fit. Each test starts from a fresh temporary directory and renders one pane
 * or the whole main content. It asserts axis labels by formatting the same values the code
 * computes, so the expected strings follow the propulsion and formatting functions rather than
 * fixed numbers. The tests cover the speed and distance axes, ECM chance and input validation, and
 * the order of charges in the damage pane.
 */
package ixlavik.ui.graphs

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.MEDIUM
import eve.data.asDistance
import eve.data.asSpeed
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.millisAsTimeSec
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.MainContent
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.distanceTravelled
import ixlavik.fitting.timeToFractionOfMaxVelocity
import ixlavik.storage.StoredFit
import ixlavik.storage.StoredFit.StoredModule
import ixlavik.ui.IxlavikTheme
import kotlinx.coroutines.runBlocking
import kotlin.io.path.createTempDirectory
import kotlin.test.BeforeTest
import kotlin.test.Test

/**
 * Adds a stored fit with the given modules and drone groups to the shared fit store and returns
 * its handle. IxlavikContext.init must have run first. It is internal so the damage computation
 * test in this package reuses it.
 */
internal fun storeFit(name: String, shipTypeId: Int, vararg modules: StoredModule, drones: List<StoredFit.StoredDroneGroup> = emptyList()): FitHandle =
    IxlavikContext.fits.add(StoredFit(name, shipTypeId, modules.toList(), drones))

/**
 * Blocks the calling thread until the engine fit is resolved, for test code running outside
 * coroutines.
 */
internal fun FitHandle.engineFit(): Fit = runBlocking { IxlavikContext.fits.engineFitOf(this@engineFit) }

@OptIn(ExperimentalTestApi::class)
class GraphPanesTest {
    /**
     * Runs before every test on a new temporary directory, so stored fits never carry over between
     * tests.
     */
    @BeforeTest
    fun init() = IxlavikContext.init(createTempDirectory().toFile())

    @Test
    fun speedAxesFollowTheFastestAndSlowestAcceleratingFits() = runComposeUiTest {
        val rifter = storeFit("Rifter fit", 587)
        val vexor = storeFit("Vexor fit", 626)
        setContent { IxlavikTheme { MainContent() } }
        // Opens the Rifter fit, switches to the Graphs tab and adds the Vexor fit, so the pane
        // shows two fits.
        onNodeWithText("Rifter fit").performClick()
        onNodeWithText("Graphs").performClick()
        onNodeWithText("Add Fit…").performClick()
        onNodeWithText("Vexor fit").performClick()
        waitForIdle()

        // The expected top of the speed axis is 1.1 times the Rifter fit's max velocity.
        onNodeWithText((1.1 * rifter.engineFit().propulsion.maxVelocity).asSpeed()).assertExists()
        val slowest = vexor.engineFit().propulsion
        // The expected time axis is the Vexor fit's time to reach 99.5% of max velocity, scaled by
        // 1000 to milliseconds for the formatter.
        onNodeWithText((timeToFractionOfMaxVelocity(slowest.mass.value, slowest.inertiaModifier.value, 0.995) * 1000).millisAsTimeSec()).assertExists()
        onAllNodesWithText("Vexor fit").assertCountEquals(2) // in the legend and the list
        // The pane keeps its fits when it and its tab are switched away and back
        for (tab in listOf("Distance", "Speed", "Fit", "Graphs")) onNodeWithText(tab).performClick()
        waitForIdle()
        onAllNodesWithText("Vexor fit").assertCountEquals(2)
    }

    @Test
    fun distanceAxisReachesTheFarthestInAMinute() = runComposeUiTest {
        val rifter = storeFit("Rifter fit", 587)
        setContent { IxlavikTheme { DistanceTravelledGraphPane(rifter) } }
        waitForIdle()

        val p = rifter.engineFit().propulsion
        // The distance axis ends 10,000 m beyond the distance the fit travels in 60 s.
        onNodeWithText((distanceTravelled(p.maxVelocity, p.mass.value, p.inertiaModifier.value, 60.0) + 10000).asDistance()).assertExists()
        // The time axis spans one minute, given in milliseconds.
        onNodeWithText(60_000.0.millisAsTimeSec()).assertExists()
    }

    @Test
    fun ecmAgainstTheDefaultVirtualTargetAndIllegalStrength() = runComposeUiTest {
        val merlin = storeFit("Merlin fit", 603, StoredModule(MEDIUM, 0, 19925, Module.State.ACTIVE))
        setContent { IxlavikTheme { EcmEffectivenessGraphPane(merlin) } }
        waitForIdle()

        onNodeWithText("Virtual (Radar 20\u202Fpts)").assertExists()
        // A strength of 2 against 20 jams with a chance of 0.1 within the optimal range; the distance
        // axis ends 5% beyond the optimal plus twice the falloff.
        onNodeWithText((1.1 * 0.1).fractionAsPercentageWithPrecisionAtMost(1)).assertExists()
        // 1.05 x (24,000 + 2 x 15,000) = 1.05 x 54,000 = 56,700 m.
        onNodeWithText((1.05 * (24_000 + 2 * 15_000)).asDistance()).assertExists()

        onNodeWithText("Add Virtual ECM Target").assertIsEnabled()
        // A non-numeric strength disables adding a virtual target.
        onNodeWithText("Sensor Strength").performTextReplacement("strong")
        onNodeWithText("Add Virtual ECM Target").assertIsNotEnabled()
    }

    @Test
    fun damagePaneListsChargesStrongestDamageTypeFirst() = runComposeUiTest {
        // The explosive charge is fitted first, so the expected label shows the thermal charge
        // moved ahead of it.
        val rifter = storeFit(
            "Rifter fit", 587,
            StoredModule(HIGH, 0, 2873, Module.State.ACTIVE, chargeId = 187), // Fusion S, explosive
            StoredModule(HIGH, 1, 2873, Module.State.ACTIVE, chargeId = 186), // Phased Plasma S, thermal
        )
        setContent { IxlavikTheme { DamageGraphPane(rifter) } }
        waitForIdle()

        onNodeWithText("Phased Plasma S, Fusion S").assertExists()
    }
}

/*
 * Drives the main window on a fresh, empty data folder: it creates a fit, switches through every
 * tab, and checks that the new fit survives reinitialising the context from the same folder.
 */
package ixlavik

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.ui.IxlavikTheme
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MainTest {
    @Test
    fun mainWindowStartsOnEmptyDataFolderAndOpensEachTab() = runComposeUiTest {
        val dataDir = createTempDirectory().toFile()
        IxlavikContext.init(dataDir)
        setContent { IxlavikTheme { MainContent() } }
        onNodeWithText("New Fit").performClick()
        waitForIdle()
        assertEquals(1, IxlavikContext.fits.handles.size)
        // Each tab is opened once, so any failure while composing it fails the test. Ending on Fit
        // makes the fit's name visible again.
        for (tab in listOf("Graphs", "Tournament", "Market", "Fit")) {
            onNodeWithText(tab).performClick()
            waitForIdle()
        }
        // The name can show in more than one node, so only the first match is checked.
        onAllNodesWithText(IxlavikContext.fits.handles.single().storedFit.name)[0].assertIsDisplayed()

        // Reinitialising reads the folder back, which shows the fit was written to disk and not
        // only held in memory.
        IxlavikContext.init(dataDir)
        assertEquals(1, IxlavikContext.fits.handles.size)
    }
}

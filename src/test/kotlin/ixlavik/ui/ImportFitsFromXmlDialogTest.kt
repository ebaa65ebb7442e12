/*
 * Runs the XML import dialog over a file that holds a fit already in the database, two new fits
 * and one broken fit. It then checks that only the fits left selected are added and kept on disk.
 */
package ixlavik.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.IxlavikContext
import ixlavik.storage.StoredFit
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ImportFitsFromXmlDialogTest {
    private fun cargo(type: String) = """<hardware slot="cargo" qty="10" type="$type"/>"""

    @Test
    fun `imports the selected new fits into the database`() = runComposeUiTest {
        val dir = createTempDirectory().toFile()
        IxlavikContext.init(dir)
        // This Rifter with nothing fitted matches "Already stored" in everything but its name.
        IxlavikContext.fits.add(StoredFit("Stored", IxlavikContext.eveData.itemTypesByName.getValue("Rifter").id))
        val file = File(dir, "import.xml")
        file.writeText("<fittings>" + listOf("Already stored" to "", "New A" to cargo("EMP S"), "New B" to cargo("Fusion S"),
            "Broken" to """<hardware slot="hi slot 0" type="Unknown Gun"/>""").joinToString("") { (name, hardware) ->
            """<fitting name="$name"><shipType value="Rifter"/>$hardware</fitting>"""
        } + "</fittings>")

        setContent {
            ImportFitsFromXmlDialog(file, onImport = { it.forEach(IxlavikContext.fits::add) }, onDismiss = {})
        }
        // The list appears only once the dialog has read the file, so the test waits up to 5 s for
        // Select All.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Select All").fetchSemanticsNodes().isNotEmpty() }
        // The already stored fit and the broken one are both listed, each with its ship name.
        onNodeWithText("Already stored (Rifter)").assertExists()
        onNodeWithText("Broken (Rifter)").assertExists()
        // After Select All, a click on New B deselects it, leaving New A. The final list shows
        // that Select All chose neither the duplicate nor the broken fit.
        onNodeWithText("Select All").performClick()
        onNodeWithText("New B").performClick()
        onNodeWithText("Import Selected Fits").performClick()

        // Reinitialising from the folder confirms the import was saved, after the existing fit.
        IxlavikContext.init(dir)
        assertEquals(listOf("Stored", "New A"), IxlavikContext.fits.handles.map { it.storedFit.name })
    }
}

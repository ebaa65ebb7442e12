/*
 * Checks that right-clicking a row in the drone market grid both selects the row and opens its
 * context menu. It also checks that the selected drone is then shown a second time beside the
 * grid.
 */
package ixlavik.ui.market

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import ixlavik.IxlavikContext
import ixlavik.ui.IxlavikTheme
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class MarketPaneTest {
    @Test
    fun secondaryClickSelectsRowAndOpensMenu() = runComposeUiTest {
        IxlavikContext.init(createTempDirectory().toFile())
        // sorted()[1] needs at least two drone types, and the count of 2 below relies on this name
        // appearing once in the grid.
        val name = IxlavikContext.eveData.droneTypes.map { it.name }.sorted()[1]
        setContent { IxlavikTheme { MarketPane(EveItemKind.Drones) } }

        // Asserted absent first, so the later check proves that the right-click opened the menu.
        onNodeWithText("Show Info").assertDoesNotExist()
        onNodeWithText(name).performMouseInput { rightClick() }
        onNodeWithText("Show Info").assertExists()
        // The selected item is shown beside the grid too
        assertEquals(2, onAllNodesWithText(name).fetchSemanticsNodes().size)
    }
}

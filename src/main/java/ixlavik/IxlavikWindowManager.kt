/*
 * Tracks the item types whose info window is open and composes one window for each.
 * showItemInfoWindow adds a type, or brings its window to the front if already shown; closing the
 * window removes it. The windows appear only where Windows is composed. infoWindows records each
 * window once its content is composed.
 */
package ixlavik

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import eve.data.EveItemType
import eve.data.withUnit
import ixlavik.ui.IxlavikTheme

/**
 * The program's secondary windows: one info window per item type shown.
 */
class IxlavikWindowManager {
    /**
     * Compose state, so adding a type composes a new window.
     */
    private val infoItemTypes = mutableStateListOf<EveItemType>()
    /**
     * Set from inside each window's content and removed on close.
     */
    private val infoWindows = mutableMapOf<EveItemType, ComposeWindow>()

    fun showItemInfoWindow(itemType: EveItemType) {
        if (itemType !in infoItemTypes)
            infoItemTypes += itemType
        else
            infoWindows[itemType]?.toFront()
    }

    @Composable
    fun Windows() {
        // key ties each window's remembered state to its item type when the list changes.
        for (itemType in infoItemTypes) key(itemType) {
            Window(
                onCloseRequest = { infoItemTypes -= itemType; infoWindows -= itemType },
                state = rememberWindowState(size = DpSize(360.dp, 480.dp)),
                title = itemType.name,
            ) {
                infoWindows[itemType] = window
                IxlavikTheme {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(IxlavikTheme.spacing.medium)) {
                        ItemTypeInfo(itemType)
                    }
                }
            }
        }
    }
}

/**
 * The item type's name and its attribute values, in the order of the data.
 */
@Composable
fun ItemTypeInfo(itemType: EveItemType) {
    Text(itemType.name, style = IxlavikTheme.textStyles.mediumHeading)
    // Sorted by attribute id; the name falls back to the raw name, and the value is formatted by
    // its unit.
    for ((attribute, value) in itemType.attributeValues.entries.sortedBy { it.key.id }) {
        Text("${attribute.displayName ?: attribute.name}: ${value.withUnit(attribute.unit)}")
    }
}

/**
 * A default manager is used when none is provided; main provides its own.
 */
val LocalIxlavikWindowManager = staticCompositionLocalOf { IxlavikWindowManager() }

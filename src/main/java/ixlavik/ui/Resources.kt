/*
 * Loads icons and images from the classpath for Compose. Resources are opened through the current
 * thread's context class loader and fail with an error when missing. Bitmaps are decoded with Skia
 * and vectors are parsed from XML; each is remembered, so it loads again only when its path
 * changes, or for vectors when the density changes.
 */
package ixlavik.ui

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadXmlImageVector
import eve.data.EveItemType
import org.jetbrains.skia.Image
import org.xml.sax.InputSource

/**
 * The icon is decorative: it has no content description and takes the current content color.
 */
@Composable
fun Icon(imageVector: ImageVector, modifier: Modifier = Modifier) =
    androidx.compose.material.Icon(imageVector, null, modifier, LocalContentColor.current)

/**
 * The icon of an item's state: the vector at [resourcePath] in [color].
 */
@Composable
fun ItemStateIconImpl(resourcePath: String, contentDescription: String, color: Color, modifier: Modifier) =
    androidx.compose.material.Icon(xmlResourceImageVector(resourcePath), contentDescription, modifier, color)

/**
 * A missing resource fails at once with its path in the message.
 */
private fun openResource(path: String) =
    Thread.currentThread().contextClassLoader.getResourceAsStream(path) ?: error("Missing resource: $path")

@Composable
fun bitmapResourcePainter(path: String): Painter = remember(path) {
    // The stream is read fully and closed before decoding.
    BitmapPainter(Image.makeFromEncoded(openResource(path).use { it.readBytes() }).toComposeImageBitmap())
}

@Suppress("DEPRECATION")
@Composable
fun xmlResourceImageVector(path: String): ImageVector {
    val density = LocalDensity.current
    // The vector is keyed on density too, because loading it uses the density.
    return remember(path, density) {
        openResource(path).use { loadXmlImageVector(InputSource(it), density) }
    }
}

/**
 * The short name of an item type: its name without the text in parentheses.
 */
fun shortName(itemType: EveItemType): String = itemType.name.substringBefore(" (")

/*
 * Builds the tag strings for the fit editor's booster and drone rows from each row's index.
 */
package ixlavik

object TestTags {
    object FitEditor {
        fun boosterRow(index: Int) = "booster-row-$index"
        fun droneRow(index: Int) = "drone-row-$index"
    }
}

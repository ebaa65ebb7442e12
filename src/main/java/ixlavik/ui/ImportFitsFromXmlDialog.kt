/*
 * Shows a dialog that reads fits from an XML file and lets the user choose which of them to
 * import. The file is parsed off the UI thread while a duplicate detector is built from the fits
 * already stored. Once both are ready, the loaded fits are split into new ones, which can be
 * ticked, and existing ones, which are only listed. Fits that failed to load are listed last. One
 * observable selection set is shared by the checkboxes, the Select All and Deselect All buttons
 * and the confirm action, which hands that set to onImport.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.widgets.FlatButtonWithText
import compose.widgets.LazyColumnExt
import eve.data.ShipType
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.IxlavikContext
import ixlavik.formats.UnloadedFit
import ixlavik.formats.XmlFitsResult
import ixlavik.formats.loadFitsFromXml
import ixlavik.storage.StoredFit
import ixlavik.storage.produceDuplicateFitDetector
import ixlavik.ui.widgets.CheckmarkedRow
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.mutableStateSetOf

@Composable
fun ImportFitsFromXmlDialog(
    file: File,
    onImport: (Collection<StoredFit>) -> Unit,
    onDismiss: () -> Unit
) {
    // Observable set of ticked fits, kept across recompositions; it is pruned so it only holds
    // fits from the current new-fits list.
    val selectedFits = remember { mutableStateSetOf<StoredFit>() }
    var loadResult by remember { mutableStateOf<XmlFitsResult?>(null) }
    // Keyed on file, so a different file restarts the load; loadResult stays null until
    // loadFitsFromXml returns on the IO dispatcher.
    LaunchedEffect(file) {
        loadResult = withContext(Dispatchers.IO) {
            loadFitsFromXml(file)
        }
    }
    // Null while the detector is still being produced, which gives the status a second
    // "Processing" stage after loading.
    val duplicateFitDetector by produceDuplicateFitDetector(IxlavikContext.fits)
    // Loading is checked before processing, so the last branch only runs when loadResult is
    // non-null; with 8 of 10 fits parsed it reads "Loaded 8/10 fits".
    val status = when {
        loadResult == null -> "Loading fits"
        duplicateFitDetector == null -> "Processing fits"
        else -> "Loaded ${loadResult!!.fits.size}/${loadResult!!.totalFitsCount} fits"
    }
    // Confirm needs a finished load and at least one ticked fit, and passes selectedFits itself to
    // onImport.
    InnerDialog(
        dialogStatusLabelText = status,
        confirmButtonText = "Import Selected Fits",
        dismissButtonText = "Close",
        onConfirm = { onImport(selectedFits) },
        onDismiss = onDismiss,
        confirmEnabled = loadResult != null && selectedFits.isNotEmpty(),
        content = {
            Column(Modifier.size(400.dp, 400.dp)) {
                // Copied into a local so the null check smart-casts, which the delegated state
                // property does not allow.
                val result = loadResult
                if (result == null) {
                    Text("Loading fits from ${file.name}")
                } else {
                    val detector = duplicateFitDetector
                    if (detector == null) {
                        Text("Processing existing fits")
                    } else {
                        // Sorted by name once per load result rather than on every recomposition.
                        val sortedFits = remember(result) { result.fits.sortedBy { it.name } }
                        // Fits that already exist in the database are listed separately and can't be selected
                        val (existingFits, newFits) = remember(sortedFits) {
                            // The first list holds fits the detector reports as already stored;
                            // for example, 5 loaded fits with 2 matches give 2 existing and 3 new.
                            sortedFits.partition { detector.duplicateOfExists(it) }
                        }
                        // Drops any ticked fit that is not in newFits, so the set never holds an
                        // existing fit and its size can be compared with newFits.size below.
                        LaunchedEffect(newFits) {
                            selectedFits.retainAll(newFits)
                        }
                        if (newFits.isNotEmpty()) {
                            Text(
                                text = "Select fits to import:",
                                modifier = Modifier.padding(bottom = IxlavikTheme.spacing.xxsmall)
                            )
                            // Weight 2f against 1f for the other lists gives this list twice their
                            // share of the leftover height.
                            LazyColumnExt(Modifier.fillMaxWidth().weight(2f), showScrollbar = true) {
                                items(newFits) { fit ->
                                    val selected by remember(fit) { derivedStateOf { fit in selectedFits } }
                                    LoadedFitItem(
                                        fit,
                                        selected = selected,
                                        onSelectedChanged = { newValue ->
                                            if (newValue)
                                                selectedFits += fit
                                            else
                                                selectedFits -= fit
                                        },
                                        Modifier
                                    )
                                }
                            }
                        }
                        if (existingFits.isNotEmpty()) {
                            Text(
                                text = "Fits already in your database:",
                                modifier = Modifier.padding(
                                    top = IxlavikTheme.spacing.xlarge,
                                    bottom = IxlavikTheme.spacing.xxsmall
                                )
                            )
                            LazyColumnExt(
                                Modifier.fillMaxWidth().weight(1f).padding(start = IxlavikTheme.spacing.small),
                                showScrollbar = true
                            ) {
                                items(existingFits) { fit ->
                                    ExistingFitItem(fit)
                                }
                            }
                        }
                        Text(
                            text = "* Abyssal/mutated items may be replaced by their Tech 1 counterparts.",
                            modifier = Modifier.padding(top = IxlavikTheme.spacing.small),
                            style = IxlavikTheme.textStyles.detailedText()
                        )
                        Row(
                            Modifier.align(Alignment.End).padding(top = IxlavikTheme.spacing.small),
                            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium)
                        ) {
                            // Because the set only holds new fits, a size below newFits.size means
                            // at least one new fit is still unticked.
                            FlatButtonWithText(
                                text = "Select All",
                                enabled = selectedFits.size < newFits.size,
                                onClick = { selectedFits.addAll(newFits) }
                            )
                            FlatButtonWithText(
                                text = "Deselect All",
                                enabled = selectedFits.isNotEmpty(),
                                onClick = { selectedFits.clear() }
                            )
                        }
                        // Fits the parser could not turn into stored fits are shown by name and
                        // ship type name, and they cannot be selected.
                        if (result.unsuccessful.isNotEmpty()) {
                            Text(
                                text = "Could not load these fits:",
                                modifier = Modifier.padding(
                                    top = IxlavikTheme.spacing.xlarge,
                                    bottom = IxlavikTheme.spacing.xxsmall
                                )
                            )
                            LazyColumnExt(
                                Modifier.fillMaxWidth().weight(1f).padding(start = IxlavikTheme.spacing.small),
                                showScrollbar = true
                            ) {
                                items(result.unsuccessful) { unloadedFit ->
                                    UnloadedFitItem(unloadedFit)
                                }
                            }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Checkmarked row in which the fit name takes the spare width and the ship's short name follows as
 * a caption, each cut to one line with an ellipsis.
 */
@Composable
private fun LoadedFitItem(fit: StoredFit, selected: Boolean, onSelectedChanged: (Boolean) -> Unit, modifier: Modifier) =
    CheckmarkedRow(selected = selected, onSelectedChanged = onSelectedChanged, modifier = modifier) {
        Text(
            fit.name,
            Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall).weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Looked up through shipType on every recomposition, unlike ExistingFitItem, which uses
        // the nullable lookup and remembers it.
        val shipName = shortName(IxlavikContext.eveData.shipType(fit.shipTypeId))
        Text(
            text = shipName,
            modifier = Modifier
                .padding(vertical = IxlavikTheme.spacing.xxsmall)
                .padding(start = IxlavikTheme.spacing.small, end = 12.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = IxlavikTheme.textStyles.caption
        )
    }

/**
 * One line for a fit that failed to load, built from the name and ship type name the parser kept.
 */
@Composable
private fun UnloadedFitItem(unloadedFit: UnloadedFit) =
    Text(
        text = "${unloadedFit.name} (${unloadedFit.shipTypeName})",
        modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )

@Composable
private fun ExistingFitItem(storedFit: StoredFit) {
    // Uses the nullable lookup, remembered per fit, so a stored fit whose ship type id is not
    // found is shown as "Unknown".
    val shipType: ShipType? = remember(storedFit) { IxlavikContext.eveData.shipTypeOrNull(storedFit.shipTypeId) }
    Text(
        text = "${storedFit.name} (${shipType?.name ?: "Unknown"})",
        modifier = Modifier.padding(vertical = IxlavikTheme.spacing.xxsmall),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}

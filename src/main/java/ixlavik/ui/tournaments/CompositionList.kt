/*
 * Shows a tournament's compositions as a searchable, selectable list and lets the user create,
 * paste, import, duplicate, rename, copy, export and delete them. CompositionsPanel owns the
 * state: the search text, the newlyCreatedComposition marker and a CompositionsListState that is
 * rebuilt from the filtered list. It passes callbacks down to CompositionsList. Every creation
 * path ends in onCompositionCreated, which sets the marker and shows the new composition. Effects
 * then clear the search, select the new row and open its name editor. When that rename ends, the
 * marker is cleared and focus moves to the composition editor.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.Icon
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign

import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import compose.input.onOpenContextMenu
import compose.utils.EasyTooltipPlacement
import compose.utils.LocalKeyShortcutsManager
import compose.utils.bringIntoViewWhenFocusedWithMargins
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.utils.itemIndexAt
import compose.widgets.LazyColumnExt
import compose.widgets.ScrollShadow
import compose.widgets.moveSelectionWithKeys

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ixlavik.IxlavikContext
import ixlavik.formats.XmlCompositionsResult
import ixlavik.storage.DuplicateFitDetector
import ixlavik.tournaments.Composition
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.Tournament
import ixlavik.ui.CreateNewFitKeyShorcut
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.PasteFitFromClipboardKeyShortcut
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.EmptyIcon
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.SearchField
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.DpOffsetY
import ixlavik.utils.ItemNameEditor
import ixlavik.utils.NativeReadFilePickerDialog
import ixlavik.utils.copyName
import ixlavik.utils.extensionFilenameFilter
import ixlavik.utils.nonFocusable

/**
 * Wires the panel's keyboard handling onto the outer column: arrow keys move the selection, F2
 * starts renaming, the delete shortcut asks to delete, Enter shows the selected composition and
 * the copy shortcut copies it. The exporter's content() is composed after the column, so whatever
 * it shows belongs to this panel.
 */
@Composable
fun CompositionsPanel(
	tournament: Tournament,
	onShowComposition: (Composition) -> Unit,
	focusCompositionEditor: () -> Unit,
) {
	// Non-null from the moment any creation path adds a composition until that composition's first
	// rename ends. While set, the new row stays selected and in rename mode.
	val newlyCreatedComposition = remember { mutableStateOf<Composition?>(null) }
	
	// The also block runs on every recomposition, so while a new composition is pending the query
	// is forced back to empty. This keeps the new row from being filtered out of view.
	var searchText by remember { mutableStateOf("") }.also {
		// Clear the search when a composition has just been created
		if (newlyCreatedComposition.value != null) it.value = ""
	}
	val queryIsEmpty = searchText.isEmpty()
	// The remember is keyed only on the compositions list. derivedStateOf reads searchText itself,
	// so typing recomputes the filter without a new remember. The match is case-insensitive: the
	// query "bra" keeps "Brawler Comp".
	val filteredCompositions by remember(tournament.compositions)  {
		derivedStateOf {
			val query = searchText
			if (query.isEmpty()) tournament.compositions
			else tournament.compositions.filter { it.name.contains(query, ignoreCase = true) }
		}
	}
	val lazyListState = rememberLazyListState()
	// A fresh CompositionsListState is built whenever the filtered list or the query emptiness
	// changes. Anything stored in the old one, such as compositionBeingRenamed, does not carry
	// over to it.
	val listState = remember(filteredCompositions, lazyListState, queryIsEmpty) {
		CompositionsListState(filteredCompositions, lazyListState, queryIsEmpty)
	}
	val selectionModel = listState.selectionModel
	
	val coroutineScope = rememberCoroutineScope()
	val dialogs = LocalStandardDialogs.current
	val keyShortcutsManager = LocalKeyShortcutsManager.current
	val clipboardManager = LocalClipboardManager.current
	val snackbarHost = LocalSnackbarHost.current

	// Keyed on listState as well as the marker. Adding a composition changes the filtered list and
	// replaces listState, so the effect runs again against the new state. It then selects the new
	// row and puts it into rename mode there.
	LaunchedEffect(listState, newlyCreatedComposition.value) {
		if (newlyCreatedComposition.value != null) {
			selectionModel.selectItem(newlyCreatedComposition.value!!)
			listState.compositionBeingRenamed = newlyCreatedComposition.value
		}
	}
	
	// Runs whenever the filtered list changes. An empty list clears the selection. With no
	// creation pending, the first row is selected, so typing a query that matches three items
	// selects the top one. A pending new composition keeps the selection the effect above made.
	LaunchedEffect(filteredCompositions) {
		when {
			filteredCompositions.isEmpty() -> selectionModel.clearSelection()
			newlyCreatedComposition.value == null -> selectionModel.selectIndex(0)
			// else keep the new composition selected
		}
	}
	
	// If item 5 was selected and the list shrinks to three items (lastIndex 2), the selection
	// moves to index 2 instead of pointing past the end.
	LaunchedEffect(listState.compositions.size) {
		// Keep the selection within the list when it shrinks
		val selectedIndex = selectionModel.selectedIndex
		if (selectedIndex != null && selectedIndex > listState.compositions.lastIndex) {
			selectionModel.selectIndex(listState.compositions.lastIndex)
		}
	}
	
	// Registered on each composition of the panel. Both shortcuts call the same functions as the
	// button and the menu item below.
	keyShortcutsManager.register(CreateNewCompositionKeyShorcut) {
		onCreateNewComposition(tournament, onShowComposition, newlyCreatedComposition)
	}
	keyShortcutsManager.register(PasteCompositionFromClipboardKeyShortcut) {
		onPasteCompositionFromClipboard(coroutineScope, clipboardManager, snackbarHost, tournament, onShowComposition, newlyCreatedComposition)
	}

	// Set by the import menu item. While true, the native file picker further down is composed.
	var showImportFileSelectionDialog by remember { mutableStateOf(false) }


	val compositionExporter = rememberCompositionExporter()

	Column(
		modifier = Modifier
			.fillMaxSize()
			.moveSelectionWithKeys(selectionModel, selectFirstItemIfNoneSelected = true)
			.onKeyShortcut(Key.F2, onPreview = true) {
				selectionModel.selectedItem()?.let {
					listState.compositionBeingRenamed = it
				}
			}
			.onKeyShortcut(KeyShortcut.deleteItem) {
				selectionModel.selectedItem()?.let {
					onDeleteComposition(dialogs, coroutineScope, tournament, it)
				}
			}
			.onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) {
				if (listState.compositionBeingRenamed != null) {
					// Let the name editor handle the key
					consumeEvent = false
					return@onKeyShortcut
				}
				selectionModel.selectedItem()?.let {
					onShowComposition(it)
				}
			}
			.onKeyShortcut(KeyShortcut.copyToClipboard) {
				listState.selectionModel.selectedItem()?.let {
					compositionExporter.copyToClipboard(it)
				}
			},
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.Start
	) {
		CompositionsSearchField(
			modifier = Modifier
				.fillMaxWidth()
				.padding(bottom = IxlavikTheme.spacing.small)
				.padding(horizontal = IxlavikTheme.spacing.horizontalEdgeMargin),
			searchText = searchText,
			onSearched = { searchText = it }
		)

		val compositionsListFocusRequester = remember { FocusRequester() }
		// The list shows what listState holds. Renaming writes each name straight into the
		// composition through onRenameComposition.
		CompositionsList(
			listState,
			onShowComposition = onShowComposition,
			onRenameComposition = { comp, name -> comp.name = name },
			onEditingNameFinished = { compositionBeingRenamed ->
				listState.compositionBeingRenamed = null
				if (compositionBeingRenamed == newlyCreatedComposition.value) {
					newlyCreatedComposition.value = null
					focusCompositionEditor()
				} else {
					compositionsListFocusRequester.requestFocus()
				}
			},
			onCopyComposition = { comp ->
				compositionExporter.copyToClipboard(comp)
			},
			onCopyCompositionWithOptions = { comp ->
				compositionExporter.copyToClipboardWithOptions(comp)
			},
			onExportFitsToXml = { comp ->
				compositionExporter.exportToXml(comp)
			},
			onEditCompositionName = { comp ->
				listState.compositionBeingRenamed = comp
			},
			onDuplicateComposition = { comp ->
				onDuplicateComposition(coroutineScope, tournament, onShowComposition, newlyCreatedComposition, comp)
			},
			onDeleteComposition = { comp ->
				onDeleteComposition(dialogs, coroutineScope, tournament, comp)
			},
			modifier = Modifier
				.fillMaxWidth()
				.weight(1f)
				.focusRequester(compositionsListFocusRequester)
		)

		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(
					horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
					vertical = IxlavikTheme.spacing.medium
				),
			horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small, Alignment.End),
			verticalAlignment = Alignment.Top,
		) {
			// Same action as the create shortcut. The button is made non-focusable so it never
			// takes focus away from the list.
			IxlavikTheme.RaisedButtonWithText(
				text = "New Composition",
				modifier = Modifier.testTag("new-comp-button").nonFocusable().tooltip(
					"Create new composition",
					CreateNewCompositionKeyShorcut,
					placement = EasyTooltipPlacement.ElementTopCenter(offset = DpOffsetY(-IxlavikTheme.spacing.xxsmall))
				),
			) {
				onCreateNewComposition(tournament, onShowComposition, newlyCreatedComposition)
			}
			
			MenuButton(
				Modifier.nonFocusable(),
				DpOffsetY(IxlavikTheme.spacing.xxxsmall),
				{ Icon(Icons.Default.MoreVert, contentDescription = null) }
			) { onCloseMenu ->
				@Composable
				fun menuItem(
					text: String,
					icon: (@Composable () -> Unit)? = null,
					keyShortcut: KeyShortcut? = null,
					action: () -> Unit,
				) {
					MenuItem(
						text = text,
						icon = icon,
						keyShortcut = keyShortcut,
						reserveSpaceForKeyShortcut = true,
						keyShortcutDescriptionWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium,
						onCloseMenu = onCloseMenu,
						action = action
					)
				}

				menuItem(
					text = "Import from XML File…",
					icon = { Icon(Icons.Default.List, contentDescription = null) },
					action = {
						showImportFileSelectionDialog = true
					}
				)
				menuItem(
					text = "Paste from Clipboard",
					icon = { Icon(Icons.Default.Add, contentDescription = null) },
					keyShortcut = PasteCompositionFromClipboardKeyShortcut,
					action = {
						onPasteCompositionFromClipboard(coroutineScope, clipboardManager, snackbarHost, tournament, onShowComposition, newlyCreatedComposition)
					}
				)
			}
		}
	}
	
	if (showImportFileSelectionDialog) {
		// The callback receives null when the picker is cancelled. In either case the flag is
		// reset, which removes the picker from composition.
		NativeReadFilePickerDialog("Select XML composition file", extensionFilenameFilter(true, "xml")) { file ->
			file?.let {
				importCompositionFrom(coroutineScope, dialogs, tournament, snackbarHost, onShowComposition, newlyCreatedComposition, file)
			}
			showImportFileSelectionDialog = false
		}
	}
	compositionExporter.content()
}


@Composable
private fun CompositionsSearchField(
	modifier: Modifier,
	searchText: String,
	onSearched: (String) -> Unit,
) {
	// Command+F refocuses the field through the search shortcut.
	val focusRequester = remember { FocusRequester() }
	val focusShortcut = KeyShortcut(Key.F, KeyboardModifierMatcher.Command)
	SearchField(
		modifier = modifier.focusRequester(focusRequester),
		searchText = searchText,
		placeholderText = "Composition name",
		searchShortcut = focusShortcut,
		onSearched = onSearched
	)

	// Keyed on Unit, so the field is focused only once, when it first enters composition.
	LaunchedEffect(Unit) {
		focusRequester.requestFocus()  // focus the text field as soon as the view is shown
	}
}


/**
 * Shows a centred message instead of the list when there are no rows. The message differs for an
 * empty tournament and for a query with no matches.
 */
@Composable
private fun CompositionsList(
	state: CompositionsListState,
	modifier: Modifier = Modifier,
	onShowComposition: (Composition) -> Unit,
	onRenameComposition: (Composition, String) -> Unit,
	onEditingNameFinished: (Composition) -> Unit,
	onCopyComposition: (Composition) -> Unit,
	onCopyCompositionWithOptions: (Composition) -> Unit,
	onExportFitsToXml: (Composition) -> Unit,
	onEditCompositionName: (Composition) -> Unit,
	onDuplicateComposition: (Composition) -> Unit,
	onDeleteComposition: (Composition) -> Unit
) {
	val compositions = state.compositions
	val selectionModel = state.selectionModel

	if (compositions.isEmpty()) {
		Text(
			if (state.isQueryEmpty) "No compositions yet" else "No matching compositions",
			modifier = modifier.fillMaxWidth().padding(top = IxlavikTheme.spacing.xxlarge),
			textAlign = TextAlign.Center
		)
		return
	}

	Box(modifier = modifier) {
		val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }

		ScrollShadow(state.lazyListState, true, true)

		LazyColumnExt(
			Modifier
				.onOpenContextMenu { position ->
					val clickedIndex = state.lazyListState.itemIndexAt(position.y)
					if (clickedIndex != null) {
						// The clicked row is selected before the menu opens because every context
						// menu action works on the selected item.
						selectionModel.selectIndex(clickedIndex)
						contextMenuState.value.status = DropdownMenuState.Status.Open(position)
					}
				}
				.focusWhenClicked(),
			state = state.lazyListState,
			selectionModel = selectionModel,
			selectedItemBackground = IxlavikTheme.colors.selectedItemBackground,
		) {
			items(compositions.size) { index ->
				val comp = compositions[index]
				val isBeingRenamed = comp == state.compositionBeingRenamed
				// The row being renamed is replaced by the name editor, which calls
				// onEditingNameFinished when editing ends.
				if (isBeingRenamed) {
					CompNameEditor(comp.name, Modifier.fillMaxWidth(), { name ->
						onRenameComposition(comp, name)
					}) {
						onEditingNameFinished(comp)
					}
				} else {
					CompositionListItem(
						comp.name,
						Modifier
							.fillMaxWidth()
							.pointerInput(comp) {
								detectTapGestures(onDoubleTap = { onShowComposition(comp) })
							}
					)
				}
			}
		}

		ContextMenu(contextMenuState.value) {
			@Composable
			fun menuItem(
				text: String,
				icon: @Composable () -> Unit = EmptyIcon,
				keyShortcut: KeyShortcut? = null,
				action: (Composition) -> Unit,
			) {
				// Each action reads the current selection at click time rather than capturing a
				// row. This works because opening the menu selected the clicked row.
				MenuItem(
					text = text,
					icon = icon,
					keyShortcut = keyShortcut,
					reserveSpaceForKeyShortcut = true,
					onCloseMenu = contextMenuState.value::close,
					action = {
						selectionModel.selectedItem()?.let { action(it) }
					}
				)
			}

			menuItem(
				text = "Copy",
				icon = { Icon(Icons.Default.Share, contentDescription = null) },
				keyShortcut = KeyShortcut.copyToClipboard
			) { onCopyComposition(it) }
			menuItem(
				text = "Copy with Options…",
				icon = { Icon(Icons.Default.Settings, contentDescription = null) },
				keyShortcut = null
			) { onCopyCompositionWithOptions(it) }
			menuItem(
				text = "Export to XML File…",
				icon = { Icon(Icons.Default.Send, contentDescription = null) },
				keyShortcut = null
			) { onExportFitsToXml(it) }

			MenuSeparator()

			menuItem(
				text = "Rename",
				icon = { Icon(Icons.Default.Edit, contentDescription = null) },
				keyShortcut = KeyShortcut.renameItem
			) { onEditCompositionName(it) }
			menuItem(
				text = "Duplicate",
				icon = { Icon(Icons.Default.AddCircle, contentDescription = null) },
				keyShortcut = null
			) { onDuplicateComposition(it) }
			menuItem(
				text = "Delete",
				icon = { Icon(Icons.Default.Delete, contentDescription = null) },
				keyShortcut = KeyShortcut.deleteItem.first()
			) { onDeleteComposition(it) }
		}
	}
}


/**
 * Shared by the list item and the name editor, so the text stays in the same place when a row
 * switches into rename mode.
 */
private val CompNameItemPaddingHorizontal = IxlavikTheme.spacing.horizontalEdgeMargin
private val CompNameItemPaddingVertical = IxlavikTheme.spacing.xsmall

@Composable
internal fun CompositionListItem(name: String, modifier: Modifier = Modifier) {
	Row(
		modifier = modifier.padding(CompNameItemPaddingHorizontal, CompNameItemPaddingVertical),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically
	) {
		Text(name)
	}
}


@Composable
internal fun CompNameEditor(name: String, modifier: Modifier, onRename: (String) -> Unit, onEditingFinished: () -> Unit) {
	// The same padding is passed as the bring-into-view margin, so the whole padded row is
	// scrolled into view when the editor gains focus.
	val padding = PaddingValues(CompNameItemPaddingHorizontal, CompNameItemPaddingVertical)
	ItemNameEditor(
		name,
		modifier = modifier.padding(padding).bringIntoViewWhenFocusedWithMargins(padding),
		onRename,
		onEditingFinished
	)
}


private fun onCreateNewComposition(
	tournament: Tournament,
	onShowComposition: (Composition) -> Unit,
	newlyCreatedComposition: MutableState<Composition?>,
) {
	// The placeholder name is replaced right away in practice, because the creation marker opens
	// the rename editor on the new row.
	val newComp = tournament.addEmptyComposition("New Composition")
	onCompositionCreated(onShowComposition, newlyCreatedComposition, newComp)
}


/**
 * Common end of every creation path. The marker is set before the composition is shown, so the
 * panel's effects already see it as new.
 */
private fun onCompositionCreated(
	onShowComposition: (Composition) -> Unit,
	newlyCreatedComposition: MutableState<Composition?>,
	composition: Composition,
) {
	newlyCreatedComposition.value = composition
	onShowComposition(composition)
}


private fun onPasteCompositionFromClipboard(
	coroutineScope: CoroutineScope,
	clipboardManager: ClipboardManager,
	snackbarHost: SnackbarHostState,
	tournament: Tournament,
	onShowComposition: (Composition) -> Unit,
	newlyCreatedComposition: MutableState<Composition?>,
) {
	// Runs in a coroutine because showSnackbar suspends. Missing clipboard text, or text from
	// which no composition can be parsed, shows a message and adds nothing.
	coroutineScope.launch {
		val text = clipboardManager.getText()?.text
		if (text == null) {
			snackbarHost.showSnackbar("No text in the clipboard")
			return@launch
		}
		val composition = compositionFromClipboardText(text) ?: run {
			snackbarHost.showSnackbar("No composition detected in the clipboard")
			return@launch
		}
		val newComp = tournament.addComposition(composition)
		onCompositionCreated(onShowComposition, newlyCreatedComposition, newComp)
	}
}


private fun importCompositionFrom(
	coroutineScope: CoroutineScope,
	dialogs: StandardDialogs,
	tournament: Tournament,
	snackbarHost: SnackbarHostState,
	onShowComposition: (Composition) -> Unit,
	newlyCreatedComposition: MutableState<Composition?>,
	file: File,
) {
	// Loads the duplicate detector concurrently while the file is read on the IO dispatcher. The
	// detector is awaited only after the file proves to contain ships.
	coroutineScope.launch {
		val duplicateFitDetectorDeferred = async { DuplicateFitDetector.load() }
		val result = withContext(Dispatchers.IO) {
			XmlCompositionsResult.read(file)
		}
		// A file with no ships shows an error dialog and adds nothing to the tournament.
		if (result.ships.isEmpty()) {
			dialogs.showErrorDialog("The specified file does not contain a valid composition")
			return@launch
		}
		
		val duplicateFitDetector = duplicateFitDetectorDeferred.await()
		
		var existingFits = 0
		var newFits = 0
		// Maps each fit in the file to a fit id. A fit the detector recognises reuses the existing
		// id; otherwise it is added to the stored fits. Ships without a fit are skipped by
		// mapNotNull. Five ships carrying three fits, one already known, count 2 new and 1
		// existing.
		val fitIdByStoredFit = buildMap {
			for (storedFit in result.ships.mapNotNull { it.fit }) {
				val existingFit = duplicateFitDetector.findDuplicateOf(storedFit)
				if (existingFit == null) {
					newFits++
					val fitId = IxlavikContext.fits.add(storedFit).fitId
					put(storedFit, fitId)
				} else {
					existingFits++
					put(storedFit, existingFit.id)
				}
			}
		}
		
		// A ship without a fit looks up a null key, which is absent from the map, so it gets a
		// null fitId.
		val ships = result.ships.map { ship ->
			StoredComposition.StoredCompositionShip(
				shipTypeId = ship.shipTypeId,
				fitId = fitIdByStoredFit[ship.fit],
				active = ship.active
			)
		}

		// Without a name in the file, the file name minus its last extension is used:
		// "fleet.v2.xml" becomes "fleet.v2".
		val name = result.name ?: file.name.substringBeforeLast(".")
		val note = result.note ?: ""

		val storedComposition = StoredComposition(name = name, ships = ships, note = note)
		val newComp = tournament.addComposition(storedComposition)

		// Launched as a child because showSnackbar suspends until the message is dismissed. Doing
		// so lets the new composition be shown immediately.
		launch {
			snackbarHost.showSnackbar("Imported $newFits new fits, $existingFits existing")
		}
		onCompositionCreated(onShowComposition, newlyCreatedComposition, newComp)
	}
}


private fun onDuplicateComposition(
	coroutineScope: CoroutineScope,
	tournament: Tournament,
	onShowComposition: (Composition) -> Unit,
	newlyCreatedComposition: MutableState<Composition?>,
	composition: Composition,
) {
	coroutineScope.launch {
		// The copy name is derived against every existing composition name in the tournament, not
		// only the filtered ones.
		val copyName = composition.name.copyName(tournament.compositions.asSequence().map { it.name })
		val newComp = tournament.duplicateComposition(composition, copyName)
		onCompositionCreated(onShowComposition, newlyCreatedComposition, newComp)
	}
}


private fun onDeleteComposition(dialogs: StandardDialogs, coroutineScope: CoroutineScope, tournament: Tournament, composition: Composition) {
	// The composition is deleted only if the user confirms, and the deletion runs in the panel's
	// coroutine scope.
	dialogs.showConfirmDialog("Delete ${composition.name}?", "Delete") {
		coroutineScope.launch {
			tournament.deleteComposition(composition)
		}
	}
}


/**
 * The composition shortcuts reuse the fit shortcuts, so the same keys create or paste in both
 * contexts.
 */
private val CreateNewCompositionKeyShorcut = CreateNewFitKeyShorcut
private val PasteCompositionFromClipboardKeyShortcut = PasteFitFromClipboardKeyShortcut

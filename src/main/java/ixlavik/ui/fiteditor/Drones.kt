/*
 * Renders the drone part of the fit editor: a title row showing capacity, bandwidth and
 * active-drone usage, one row per drone group, and a trailing empty row for adding a group. Each
 * group row gets slot actions that turn user edits (type selection, carousel shortcuts, context
 * menu items, pasting, toggling, mutation) into FitEditingAction objects. Those actions are
 * performed and appended to the fit editor's undo/redo queue. Replacement group sizes come from
 * the fit's bandwidth, capacity and active-drone totals, capped by the current group's size. The
 * mutation dialog applies and reverts actions directly while open, then records one combined
 * action when it closes.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle

import compose.input.MouseButton
import compose.input.onMousePress
import compose.widgets.GridScope

import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.asDroneBandwidth
import eve.data.asDroneCapacity

import kotlinx.coroutines.runBlocking

import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.maxDroneGroupSize
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.CompositionCounters
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.undoRedoTogether

/**
 * Shared provider that draws a group row's static cells; DroneSection passes it to every
 * DroneSlotRow.
 */
private val DroneSlotContent = DroneSlotContentProvider { rowScope, droneGroup, carousel, toggleActive ->
    rowScope.DroneSlotContent(droneGroup, carousel, toggleActive)
}

/**
 * Whether a drone group may be made active without exceeding bandwidth or active drone limits
 */
internal fun canMakeActive(droneGroup: DroneGroup): Boolean {
    val drones = droneGroup.fit.drones
    // Both comparisons are inclusive: with 50 bandwidth used, a group needing 25 and a total of
    // 75, 75 <= 75 passes; the active-drone count must pass the same way.
    return (drones.bandwidth.used + droneGroup.totalBandwidth <= drones.bandwidth.total)
            && (drones.activeCount.used + droneGroup.size <= drones.activeCount.total)
}

/**
 * Appends the new group after the existing ones, so its slot index equals the current group count;
 * no active state is passed.
 */
private fun addDroneGroupAction(fit: Fit, droneType: DroneType, size: Int): FitEditingAction {
    return DroneGroupReplacement(
        fit = fit,
        prevDroneGroup = null,
        newDroneGroup = DroneGroupInfo(
            slotIndex = fit.drones.all.size,
            type = droneType,
            size = size,
            active = null,
        )
    )
}

/**
 * The existing group's type, size and active flag are recorded as the previous group so reverting
 * can restore it at the same slot.
 */
private fun removeDroneGroupAction(fit: Fit, slotIndex: Int): FitEditingAction {
    val droneGroup = fit.drones.all[slotIndex]
    return DroneGroupReplacement(
        fit = fit,
        prevDroneGroup = DroneGroupInfo(
            slotIndex = slotIndex,
            type = droneGroup.type,
            size = droneGroup.size,
            active = droneGroup.active,
        ),
        newDroneGroup = null,
    )
}

/**
 * Returns null when the type and size are both unchanged, so callers skip the undo entry. The old
 * active flag is carried over only when preserveActiveState is true; otherwise no active state is
 * passed.
 */
private fun replaceDroneGroupAction(
    fit: Fit,
    slotIndex: Int,
    droneType: DroneType,
    size: Int,
    preserveActiveState: Boolean,
): FitEditingAction? {
    val droneGroup = fit.drones.all[slotIndex]
    if (droneGroup.type == droneType && droneGroup.size == size) return null
    return DroneGroupReplacement(
        fit = fit,
        prevDroneGroup = DroneGroupInfo(
            slotIndex = slotIndex,
            type = droneGroup.type,
            size = droneGroup.size,
            active = droneGroup.active,
        ),
        newDroneGroup = DroneGroupInfo(
            slotIndex = slotIndex,
            type = droneType,
            size = size,
            active = droneGroup.active.takeIf { preserveActiveState },
        ),
    )
}

/**
 * The previous size is captured when the action is built. Both edits look the group up by slot
 * index each time they run instead of holding the DroneGroup, so they act on whichever group
 * occupies that slot. Returns null when the size would not change.
 */
fun setDroneGroupSizeAction(fit: Fit, slotIndex: Int, newSize: Int): FitEditingAction? {
    val droneGroup = fit.drones.all[slotIndex]
    val prevSize = droneGroup.size
    if (prevSize == newSize) return null
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            setSize(fit.drones.all[slotIndex], newSize)
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            setSize(fit.drones.all[slotIndex], prevSize)
        }
    }
}

fun toggleDroneActiveStateAction(fit: Fit, slotIndex: Int): FitEditingAction {
    // The target state is fixed here, so redo always sets it and undo always sets its negation,
    // whatever the state is when they run.
    val newState = !fit.drones.all[slotIndex].active
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            setActive(fit.drones.all[slotIndex], newState)
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            setActive(fit.drones.all[slotIndex], !newState)
        }
    }
}

/**
 * Wraps the fit's drone auto-suggest so an empty query yields the carousel's drone types; without
 * a carousel, null is passed as that result. It is remembered per suggest function and carousel.
 */
@Composable
private fun rememberDroneAutoSuggest(fit: Fit, carousel: Carousel<CarouselDroneType>?): suspend (String) -> List<DroneType> {
    val autoSuggest = IxlavikContext.autoSuggest.rememberForDroneTypes(fit)
    return remember(autoSuggest, carousel) {
        val variations = carousel?.items?.map { it.droneType }
        autoSuggest.onEmptyQueryReturn { variations }
    }
}

/**
 * Filters suggestion results to drones legal under the active tournament rules. With no active
 * rules the receiver is returned as is, with nothing remembered.
 */
@Composable
private fun (suspend (String) -> List<DroneType>).withActiveTournamentRules(): suspend (String) -> List<DroneType> {
    val tournamentRules = IxlavikContext.tournaments.activeRules
    return if (tournamentRules == null) this
    else remember(this, tournamentRules) {
        filterResults { tournamentRules.isDroneLegal(it) }
    }
}

fun droneGroupDisplayText(amount: Int, type: DroneType): String {
    // For an amount of 5 and a type named Foo this gives "5x Foo".
    return "${amount}x ${type.name}"
}

/**
 * Edit-mode row for choosing a drone type. The market browser is limited to drone types of which
 * at least one drone fits the fit and that are tournament-legal. Each suggestion shows the size
 * that choosing it would produce. Delete replaces backspace only in the empty slot row, where
 * currentDrone is null.
 */
@Composable
private fun GridScope.GridRowScope.DroneSelectorRow(
    fit: Fit,
    currentDrone: DroneGroup?,
    carousel: Carousel<CarouselDroneType>?,
    onDroneSelected: (DroneType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val autoSuggest = rememberDroneAutoSuggest(fit, carousel).withActiveTournamentRules()
    val tournamentRules = IxlavikContext.tournaments.activeRules
    val allDroneTypes = IxlavikContext.eveData.marketGroups.drones
    // Keyed on fit and rules so the filter lambda is rebuilt only when either changes, not on
    // every recomposition.
    val itemFilter = remember(fit, tournamentRules) {
        { it: EveItemType ->
            it is DroneType
                    && maxGroupSize(fit, it) > 0
                    && (tournamentRules == null || tournamentRules.isDroneLegal(it))
        }
    }
    ItemSelectorRow(
        onItemSelected = onDroneSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        suggestItem = { droneType, _ ->
            DefaultSuggestedEveItemTypeIcon(droneType)
            val droneAmount = replacementGroupSize(fit, currentDrone, droneType)
            Text(droneGroupDisplayText(droneAmount, droneType))
        },
        inputFieldLabel = "Drone name",
        marketGroup = allDroneTypes,
        itemFilters = itemFilter,
        useDeleteInsteadOfBackspace = currentDrone == null,
    )
}

/**
 * Both the default button of onMousePress and the middle button toggle the group, and each press
 * is consumed so it does not reach the enclosing row.
 */
@Composable
fun DroneStateIcon(
    droneGroup: DroneGroup,
    modifier: Modifier = Modifier,
    toggleActive: () -> Unit,
) {
    Icons.DroneGroupState(
        droneGroup.active,
        modifier
            .onMousePress(consumeEvent = true, onMousePress = remember(toggleActive) {
                { _: PointerEvent -> toggleActive() }
            })
            .onMousePress(MouseButton.Middle, consumeEvent = true, onMousePress = remember(toggleActive) {
                { _: PointerEvent -> toggleActive() }
            })
    )
}

/**
 * Static row cells: state icon at 0, the type icon, a carousel across cells 2 and 3 whose entries
 * are labelled with amount and name, then range at 5 and effect at 6.
 */
@Composable
private fun GridScope.GridRowScope.DroneSlotContent(
    droneGroup: DroneGroup,
    carousel: Carousel<CarouselDroneType>,
    toggleActive: () -> Unit,
) {
    cell(0) { DroneStateIcon(droneGroup, toggleActive = toggleActive) }
    TypeIconCell(droneGroup)
    cell(2, 3) {
        CarouselSlotContent(
            carousel,
            CarouselDroneType(droneGroup),
            remember { { it: CarouselDroneType -> it.droneType } },
            Modifier.fillMaxWidth(),
            remember { { it: CarouselDroneType -> droneGroupDisplayText(it.amount, it.droneType) } },
        )
    }
    cell(5) { TextAndTooltipCell(displayedDroneRange(droneGroup)) }
    cell(6) { TextAndTooltipCell(displayedDroneEffect(droneGroup)) }
}

/**
 * Reads the bandwidth, capacity and active-drone totals from the fit and forwards them to the
 * general overload.
 */
private fun replacementGroupSize(fit: Fit, currentDroneGroup: DroneGroup?, replacementDroneType: DroneType): Int {
    return replacementGroupSize(
        fitBandwidth = fit.drones.bandwidth.total,
        fitCapacity = fit.drones.capacity.total,
        maxActiveDrones = fit.drones.activeCount.total,
        currentDroneGroup = currentDroneGroup,
        replacementDroneType = replacementDroneType
    )
}

/**
 * Choosing the group's current type keeps its size. Otherwise the size is the smaller of the new
 * type's max group size and the current size, and an empty slot uses Int.MAX_VALUE so only the max
 * applies. Example: a group of 5 switching to a type that fits 3 gives 3; to one that fits 8 gives
 * 5.
 */
internal fun replacementGroupSize(
    fitBandwidth: Double,
    fitCapacity: Int,
    maxActiveDrones: Int,
    currentDroneGroup: DroneGroup?,
    replacementDroneType: DroneType,
): Int {
    if ((currentDroneGroup != null) && (replacementDroneType == currentDroneGroup.type)) return currentDroneGroup.size
    return minOf(
        replacementDroneType.maxDroneGroupSize(fitBandwidth, fitCapacity, maxActiveDrones),
        currentDroneGroup?.size ?: Int.MAX_VALUE,
    )
}

@Composable
fun CarouselDroneType(droneGroup: DroneGroup): CarouselDroneType {
    return CarouselDroneType(droneGroup.type, droneGroup.size)
}

/**
 * Builds a carousel of the group's type variations, each paired with the amount that switching to
 * it would give.
 */
@Composable
private fun rememberDroneCarousel(fit: Fit, droneGroup: DroneGroup): Carousel<CarouselDroneType> {
    val droneTypes = rememberCarouselDroneTypes(
        droneGroup.type,
        fit,
        IxlavikContext.tournaments.activeRules,
    )
    val fitBandwidth = fit.drones.bandwidth.total
    val fitCapacity = fit.drones.capacity.total
    val maxActiveDrones = fit.drones.activeCount.total

    fun computeDroneAmounts() = droneTypes.associateWith {
        replacementGroupSize(
            fitBandwidth = fitBandwidth,
            fitCapacity = fitCapacity,
            maxActiveDrones = maxActiveDrones,
            currentDroneGroup = droneGroup,
            replacementDroneType = it,
        )
    }

    // The amounts map is remembered per list of variation types, so it is not recomputed on every
    // recomposition.
    var amountByDroneType by remember(droneTypes) { mutableStateOf(computeDroneAmounts()) }
    // Recompute the amounts when the size of the drone group no longer matches them
    if (amountByDroneType[droneGroup.type] != droneGroup.size) {
        amountByDroneType = computeDroneAmounts()
    }
    // A new Carousel is built only when the amounts map is replaced.
    return remember(amountByDroneType) {
        Carousel(amountByDroneType.entries.map { CarouselDroneType(droneType = it.key, amount = it.value) })
    }
}

/**
 * Pastes a drone group from clipboard text, plain or dynamic. A missing amount counts as 1, and
 * the amount is capped at the fit's max group size: a pasted 10 with room for 5 fits 5.
 */
@Composable
private fun SlotContextAction.Companion.rememberPasteDronesAction(
    fit: Fit,
    fitDrones: (DroneType, Int) -> Unit,
): SlotContextAction {
    return rememberPastePossiblyDynamicItem(
        ::droneGroupFromClipboardText,
        ::dynamicDroneGroupFromClipboardText,
        remember(fitDrones, fit) {
            { (droneType, amount): Pair<DroneType, Int?> ->
                fitDrones(droneType, minOf(amount ?: 1, maxGroupSize(fit, droneType)))
            }
        },
    )
}

/**
 * Replaces the group with its type's base type, keeping size and active state. Null is passed
 * through from the shared revertToBase factory when it offers no action.
 */
private fun SlotContextAction.Companion.revertToBase(
    droneGroup: DroneGroup,
    actions: DroneSlotActions,
): SlotContextAction? {
    val droneType = droneGroup.type
    return revertToBase(droneType) { actions.fitDroneGroup(droneType.baseType, droneGroup.size, true) }
}

/**
 * One drone group's grid row: static content, an editor for choosing a replacement type, keyboard
 * carousel shortcuts, a context menu, and the mutation dialog when one is requested.
 */
@Composable
fun GridScope.DroneSlotRow(
    testTag: String,
    droneGroup: DroneGroup,
    isValid: Boolean,
    actions: DroneSlotActions,
    slotContentProvider: DroneSlotContentProvider,
) {
    CompositionCounters.recomposed(testTag)
    val fit = droneGroup.fit
    val droneType = droneGroup.type
    val carousel = rememberDroneCarousel(fit, droneGroup)
    // Holds the type being mutated; setting it from the context menu opens the mutation dialog
    // below, and the dialog's close callback resets it to null.
    val droneTypeBeingMutated = remember { mutableStateOf<DroneType?>(null) }
    // Pasting onto a filled slot replaces the group without keeping its active state.
    val pasteAction = SlotContextAction.rememberPasteDronesAction(fit) { newDroneType, amount ->
        actions.fitDroneGroup(newDroneType, amount, false)
    }
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    // listOfNotNull drops entries whose factories return null, such as revertToBase when no base
    // type applies.
    val contextActions = remember(fit, droneGroup, actions, clipboardManager, windowManager, droneType) {
        listOfNotNull(
            SlotContextAction.showInfo(windowManager, droneGroup),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, droneGroup::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, droneGroup::clipboardText),
            pasteAction,
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction.addOneItem(actions.addAmount),
            SlotContextAction.removeOneItem(actions.addAmount, showInContextMenu = true),
            SlotContextAction.togglePrimaryState(actions.toggleActive),
            SlotContextAction.separator,
            SlotContextAction.mutateItem(droneType) { droneTypeBeingMutated.value = droneType },
            SlotContextAction.editMutation(droneType) { droneTypeBeingMutated.value = droneType },
            SlotContextAction.revertToBase(droneGroup, actions),
        )
    }
    // Carousel shortcuts keep the active state and request the carousel animation.
    val keyShortcuts = Modifier.carouselShortcuts(carousel, CarouselDroneType(droneGroup)) { (newDroneType, amount) ->
        actions.fitDroneGroup(newDroneType, amount, true, true)
    }
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // Remembered per rules and type; with no active rules every drone counts as legal.
    val isLegalByTournamentRules = remember(tournamentRules, droneType) {
        tournamentRules == null || tournamentRules.isDroneLegal(droneType)
    }
    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyShortcuts = keyShortcuts,
        contextActions = contextActions,
        isValid = isValid && isLegalByTournamentRules,
        editSlotContent = { onEditingCompleted ->
            DroneSelectorRow(droneGroup.fit, droneGroup, carousel,
                onDroneSelected = { newDroneType ->
                    val amount = replacementGroupSize(fit, droneGroup, newDroneType)
                    val preserveActiveState = carousel.items.any { it.droneType == newDroneType }
                    actions.fitDroneGroup(newDroneType, amount, preserveActiveState)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        staticSlotContent = {
            slotContentProvider.content(this, droneGroup, carousel, actions.toggleActive)
        },
    )
    val droneTypeToMutate = droneTypeBeingMutated.value
    if (droneTypeToMutate != null) {
        // The slot index is looked up from the group's position in the fit's current list.
        val slotIndex = fit.drones.all.indexOf(droneGroup)
        val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
        LocalDroneMutationDialog(
            fit = fit,
            slotIndex = slotIndex,
            droneType = droneTypeToMutate,
            actions = actions,
            undoRedoQueue = undoRedoQueue,
            onCloseRequest = { droneTypeBeingMutated.value = null },
        )
    }
}

/**
 * Mutation dialog for one drone slot. It previews type replacements and attribute changes directly
 * on the fit, then, on close, records them as a single undoable action.
 */
@Composable
private fun LocalDroneMutationDialog(
    fit: Fit,
    slotIndex: Int,
    droneType: DroneType,
    actions: DroneSlotActions,
    undoRedoQueue: FitEditorUndoRedoQueue,
    onCloseRequest: () -> Unit,
) {
    // Captured once per drone type so closing, undoing or resetting can restore the values the
    // type had when the dialog opened.
    val originalMutatedAttributeValues = remember(droneType) {
        droneType.mutation?.mutatedAttributesAndValues()?.toTypedArray()
    }
    // The action that replaced the drone type while the dialog is open
    var droneSettingAction: FitEditingAction? by remember { mutableStateOf(null) }
    // Null while the attributes are at their original values; otherwise the values read back after
    // the last change.
    var changedAttributeValues: List<Pair<Attribute<*>, Double>>? by remember(slotIndex) { mutableStateOf(null) }
    // The context's string callback does nothing.
    val undoRedoContext = FitEditorUndoRedoContext(
        fit,
        LocalSlotSelectionModel.current,
        LocalModuleSlotGroupsState.current,
        remember { { _: String -> } },
    )
    DroneMutationDialog(
        droneType,
        remember(undoRedoContext, actions) {
            { replacementDroneType: DroneType? ->
                runBlocking {
                    with(undoRedoContext) {
                        // The previous preview is reverted before the next one is performed, so at
                        // most one replacement is applied; a null replacement only reverts.
                        droneSettingAction?.run { revert() }
                        val action = replacementDroneType?.let { actions.replaceDrones(it) }
                        action?.run { perform() }
                        droneSettingAction = action
                    }
                }
            }
        },
        { mutatedAttributeValues: Array<Pair<Attribute<*>, Double>>? ->
            val editedDroneType = fit.drones.all[slotIndex].type
            // A null argument means reset to the original values; either way they are saved
            // through modifyAndSave on the slot's current type.
            val replacementAttributeValues = mutatedAttributeValues ?: originalMutatedAttributeValues
            if (replacementAttributeValues != null) {
                runBlocking {
                    IxlavikContext.fits.modifyAndSave {
                        setMutatedAttributeValues(editedDroneType, *replacementAttributeValues)
                    }
                }
            }
            // After a reset nothing counts as changed; otherwise the values are read back from the
            // edited type's mutation.
            changedAttributeValues = if (mutatedAttributeValues == null)
                null
            else
                editedDroneType.mutation!!.mutatedAttributesAndValues()
        },
        {
            val replacementMutatedAttributeValues = changedAttributeValues?.toTypedArray()
            // Nothing is recorded when neither a replacement nor an attribute change is pending.
            // The edits were already applied while the dialog was open, so the action goes to
            // append rather than performAndAppend.
            if ((droneSettingAction != null) || (replacementMutatedAttributeValues != null)) {
                undoRedoQueue.append(
                    object : FitEditingAction {
                        context(FitEditorUndoRedoContext)
                        override fun FittingEngine.ModificationScope.performEdit() {
                            droneSettingAction?.run { performEdit() }
                            if (replacementMutatedAttributeValues != null) {
                                setMutatedAttributeValues(fit.drones.all[slotIndex].type, *replacementMutatedAttributeValues)
                            }
                        }

                        context(FitEditorUndoRedoContext)
                        override fun FittingEngine.ModificationScope.revertEdit() {
                            // Reverting runs in reverse of performEdit: original attribute values
                            // first, then the replacement is reverted.
                            if (originalMutatedAttributeValues != null) {
                                setMutatedAttributeValues(fit.drones.all[slotIndex].type, *originalMutatedAttributeValues)
                            }
                            droneSettingAction?.run { revertEdit() }
                        }
                    },
                    false
                )
            }
            onCloseRequest()
        },
    )
}

/**
 * Row for adding a group. Its context menu has only paste, and choosing a type adds a group of
 * that type's max group size, since the current group is null. Its static content is empty.
 */
@Composable
private fun GridScope.EmptyDroneSlotRow(
    fit: Fit,
    fitDroneGroup: (DroneType, Int) -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    val pasteAction = SlotContextAction.rememberPasteDronesAction(fit, fitDroneGroup)
    val contextActions = remember(fit, fitDroneGroup, clipboardManager) {
        listOf(pasteAction)
    }
    SlotRow(
        modifier = Modifier.testTag("drone-row-empty"),
        contextActions = contextActions,
        editSlotContent = { onEditingCompleted ->
            DroneSelectorRow(fit, null, null,
                onDroneSelected = { newDroneType ->
                    val amount = replacementGroupSize(fit, null, newDroneType)
                    fitDroneGroup(newDroneType, amount)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
    ) {
    }
}

/**
 * Each usage text comes with a validity flag, and any invalid value is drawn in the theme's error
 * color. The formatter lambdas are remembered so they stay the same object across recompositions.
 */
@Composable
private fun droneSectionTitle(fit: Fit): AnnotatedString {
    val (capacityText, capacityIsValid) = fit.drones.capacity.resourceUseText(remember {
        { value: Int, withUnits: Boolean -> value.asDroneCapacity(withUnits) }
    })
    val (bandwidthText, bandwidthIsValid) = fit.drones.bandwidth.resourceUseText(remember {
        { value: Double, withUnits: Boolean -> value.asDroneBandwidth(withUnits) }
    })
    val (droneCountText, droneCountIsValid) = fit.drones.activeCount.resourceUseText(remember {
        { value: Int, _: Boolean -> "$value" }
    })
    val errorColor = IxlavikTheme.colors.base().errorContent
    return buildAnnotatedString {
        append("Drones")
        withStyle(IxlavikTheme.textStyles.fitEditorSectionTitleExtraInfo) {
            append("  ")
            append("$capacityText capacity".withValidUsageStyle(capacityIsValid, errorColor))
            append("  ")
            append("$bandwidthText bandwidth".withValidUsageStyle(bandwidthIsValid, errorColor))
            append("  ")
            append("$droneCountText active drones".withValidUsageStyle(droneCountIsValid, errorColor))
        }
    }
}

/**
 * The largest group of this type that the fit's bandwidth, capacity and active-drone totals allow.
 */
private fun maxGroupSize(fit: Fit, droneType: DroneType): Int {
    return droneType.maxDroneGroupSize(
        fit.drones.bandwidth.total,
        fit.drones.capacity.total,
        fit.drones.activeCount.total,
    )
}

/**
 * Slot actions in order: fit a group, build a replacement action without performing it (used by
 * the mutation dialog), clear, toggle active, and change size. Every action that performs returns
 * early once the slot is stale.
 */
@Composable
fun rememberDroneSlotActions(fit: Fit, slotIndex: Int, undoRedoQueue: FitEditorUndoRedoQueue): DroneSlotActions {
    return rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        DroneSlotActions(
            { droneType, amount, preserveActiveState, triggerCarouselAnimation ->
                if (stale) return@DroneSlotActions
                val replaceDroneGroup = replaceDroneGroupAction(fit, slotIndex, droneType, amount, preserveActiveState)
                if (replaceDroneGroup != null) {
                    undoRedoQueue.performAndAppend(replaceDroneGroup.withCarouselAnimation(triggerCarouselAnimation))
                }
            },
            { droneType ->
                val droneGroup = fit.drones.all[slotIndex]
                replaceDroneGroupAction(fit, slotIndex, droneType, droneGroup.size, true)
            },
            {
                if (stale) return@DroneSlotActions
                // Removal is paired with markStaleAction, so undo and redo restore and reapply the
                // stale flag together with the group.
                undoRedoQueue.performAndAppend(undoRedoTogether(
                    removeDroneGroupAction(fit, slotIndex),
                    markStaleAction()
                ))
            },
            {
                if (stale) return@DroneSlotActions
                undoRedoQueue.performAndAppend(toggleDroneActiveStateAction(fit, slotIndex))
            },
            { addedAmount ->
                if (stale) return@DroneSlotActions
                val droneGroup = fit.drones.all[slotIndex]
                val newAmount = droneGroup.size + addedAmount
                // The new size must stay within 1 and the max group size: size 4 plus 1 with a max
                // of 5 gives 5, while size 1 minus 1 is rejected, so removing one drone never
                // deletes the group.
                if (newAmount in 1..maxGroupSize(fit, droneGroup.type)) {
                    val action = setDroneGroupSizeAction(fit, slotIndex, newAmount)
                    if (action != null) {
                        undoRedoQueue.performAndAppend(action)
                    }
                }
            },
        )
    }
}

@Composable
fun GridScope.DroneSection(firstRowIndex: Int, isFirst: Boolean = false, fit: Fit): Int {
    val anyDronesCanFit = fit.drones.canFitDrones
    // derivedStateOf is remembered per fit so the check updates when the fit's drone list changes.
    val hasDrones = remember(fit) { derivedStateOf { fit.drones.all.isNotEmpty() } }
    var slotsUsed = 0
    if (!anyDronesCanFit && !hasDrones.value) {
        return slotsUsed
    }
    val droneGroups = fit.drones.all
    SectionTitleRow(firstRowIndex + slotsUsed++, isFirst, droneSectionTitle(fit))
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    for ((slotIndex, droneGroup) in droneGroups.withIndex()) {
        inRow(firstRowIndex + slotsUsed++) {
            // Rows are valid only while the fit can take drones.
            DroneSlotRow(
                testTag = TestTags.FitEditor.droneRow(slotIndex),
                droneGroup = droneGroup,
                isValid = anyDronesCanFit,
                // Keyed by the group, as the slot's actions stay stale once its group is removed
                actions = key(droneGroup) { rememberDroneSlotActions(fit, slotIndex, undoRedoQueue) },
                slotContentProvider = DroneSlotContent,
            )
        }
    }
    inRow(firstRowIndex + slotsUsed++) {
        EmptyDroneSlotRow(
            fit = fit,
            fitDroneGroup = remember(fit, undoRedoQueue) {
                { droneType: DroneType, amount: Int ->
                    undoRedoQueue.performAndAppend(addDroneGroupAction(fit, droneType, amount))
                }
            },
        )
    }
    return slotsUsed
}

/*
 * Renders the boosters section of the fit editor: a title row, one SlotRow per fitted booster and
 * a trailing empty row for adding a booster. Every edit is built as a FitEditingAction
 * (replacement, enabled toggle, side-effect state) and run through performAndAppend on the fit
 * editor's undo/redo queue. The fit itself is never mutated directly. Booster choices are limited
 * to the slot being edited and, while tournament rules are active, to legal boosters, both in
 * autosuggest and in the item filter. Side effects appear as numbered circles in the row and again
 * as context-menu items with keyboard shortcuts.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import compose.input.MouseButton
import compose.input.onMousePress
import compose.widgets.GridScope
import compose.widgets.LocalRowIndex

import eve.data.BoosterType
import eve.data.EveItemType
import eve.data.asPercentageWithPrecisionAtMost

import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.ui.tooltip
import ixlavik.ui.widgets.EmptyIcon
import ixlavik.ui.widgets.MenuItemHeading
import ixlavik.ui.widgets.MenuSeparator
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.CompositionCounters
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.undoRedoTogether

/**
 * Appends the side-effect entries below the slot's regular context actions. hasKeyShortcuts is
 * computed over the whole list and passed to every MenuItem, so all entries get the same flag even
 * if only some of them have shortcuts.
 */
@Composable
private fun ColumnScope.SideEffectContextMenuItems(
    contextActions: List<SlotContextAction>,
    closeMenu: () -> Unit,
) {
    MenuSeparator()
    MenuItemHeading("Side Effects", false)
    val hasKeyShortcuts = contextActions.any { it.shortcuts.isNotEmpty() }
    contextActions.forEach {
        MenuItem(it, hasKeyShortcuts, closeMenu)
    }
}

/**
 * Editor row for picking a booster type. currentBooster is null for the empty row, and then both
 * carousel and the slot restriction are absent.
 */
@Composable
private fun GridScope.GridRowScope.BoosterSelectorRow(
    currentBooster: BoosterType?,
    carousel: Carousel<BoosterType>?,
    onBoosterSelected: (BoosterType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val autoSuggest = rememberAutoSuggest(currentBooster, carousel)
        .withActiveTournamentRules()
    val tournamentRules = IxlavikContext.tournaments.activeRules
    // With a current booster, only types in the same slotIndex pass; the empty row accepts any
    // booster type. Types illegal under active tournament rules are excluded either way.
    // Remembered on both inputs so the lambda keeps its identity across recompositions.
    val itemFilter: (EveItemType) -> Boolean = remember(currentBooster, tournamentRules) {
        { eveItemType ->
            eveItemType is BoosterType
                    && (currentBooster == null || eveItemType.slotIndex == currentBooster.slotIndex)
                    && (tournamentRules == null || tournamentRules.isBoosterLegal(eveItemType))
        }
    }
    ItemSelectorRow(
        autoSuggest = autoSuggest,
        suggestItem = { boosterType, _ ->
            Text(boosterType.name)
        },
        inputFieldLabel = "Booster name",
        useDeleteInsteadOfBackspace = currentBooster == null,
        marketGroup = IxlavikContext.eveData.marketGroups.boosters,
        itemFilters = itemFilter,
        onItemSelected = onBoosterSelected,
        onEditingCancelled = onEditingCancelled,
    )
}

/**
 * Label for the slot column; a type with slot 3 gives "Slot 3". Uses slot, while slot matching
 * elsewhere uses slotIndex.
 */
fun BoosterType.slotName() = "Slot $slot"

@Composable
private fun GridScope.GridRowScope.BoosterSlotContent(
    booster: Booster,
    carousel: Carousel<BoosterType>,
    toggleEnabled: () -> Unit,
) {
    // Two press handlers are chained: the first uses onMousePress's default button and the second
    // the middle button. Both toggle the enabled state and consume the event.
    cell(0) {
        Icons.ItemEnabledState(
            enabled = booster.enabled,
            modifier = Modifier.onMousePress(
                consumeEvent = true,
                onMousePress = {
                    toggleEnabled()
                }
            ).onMousePress(consumeEvent = true, onMousePress = {
                toggleEnabled()
            }, mouseButton = MouseButton.Middle)
        )
    }
    TypeIconCell(booster)
    cell(2) {
        CarouselSlotContent(
            carousel = carousel,
            currentItem = booster.type,
            modifier = Modifier.fillMaxWidth(),
            name = { it.name },
        )
    }
    // The side-effect circles occupy this cell; the next cell starts at column 5.
    cell(3, 2) {
        SideEffectsWidget(booster)
    }
    cell(5) {
        Text(booster.type.slotName())
    }
    cell(6) {
        // The effect text is computed against the fit provided through LocalFit.
        TextAndTooltipCell(displayedBoosterEffect(LocalFit.current, booster))
    }
}

@Composable
private fun SideEffectsWidget(booster: Booster) {
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall)) {
        // One circle per side effect, each sized to 80% of the slot row height.
        repeat(booster.type.sideEffects.size) {
            SideEffectCircle(booster, it, Modifier.size(IxlavikTheme.sizes.fitEditorSlotRowHeight * 0.8f))
        }
    }
}

/**
 * Magnitude formatted as a percentage with at most one decimal digit, followed by the attribute's
 * displayName, or its internal name when displayName is null.
 */
fun Booster.sideEffectDisplayText(sideEffect: BoosterType.SideEffect) =
    "${sideEffectMagnitude(sideEffect).asPercentageWithPrecisionAtMost(1, true)} ${sideEffect.penalizedAttribute.displayName ?: sideEffect.penalizedAttribute.name}"

@Composable
private fun SideEffectCircle(
    booster: Booster,
    sideEffectIndex: Int,
    modifier: Modifier,
) {
    val sideEffect = booster.type.sideEffects[sideEffectIndex]
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val textColor = LocalContentColor.current
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val circleColor = IxlavikTheme.colors.base().primary
    // Active side effects are drawn as filled circles, inactive ones as outlines.
    val drawCircleInside = booster.isSideEffectActive(sideEffect)
    val sideEffectModifier = modifier
        .graphicsLayer()
    // Every value captured by the draw block is a remember key, so a new block is built whenever
    // the index, fill state, colours or density change.
    val drawCache: CacheDrawScope.() -> DrawResult = remember(sideEffectIndex, textMeasurer, drawCircleInside, density, circleColor, textColor) {
        {
            // The label is 1-based: index 0 shows "1".
            val text = "${sideEffectIndex + 1}"
            val textLayoutResult = textMeasurer.measure(text, IxlavikTheme.textStyles.sideEffectWidget)
            // Centres the text in the box; a 20px box with 8px-wide text gives x = 6.
            val textOffset = Offset(
                x = (size.width - textLayoutResult.size.width) / 2,
                y = (size.height - textLayoutResult.size.height) / 2,
            )
            val style = if (drawCircleInside) {
                Fill
            } else {
                // The 1.5dp outline is converted with the captured density, which is why density
                // is a remember key.
                Stroke(width = with(density) { 1.5.dp.toPx() })
            }
            onDrawBehind {
                drawCircle(
                    color = circleColor,
                    radius = size.minDimension / 2,
                    style = style,
                )
                drawText(textLayoutResult, color = textColor, topLeft = textOffset)
            }
        }
    }
    Box(
        modifier = sideEffectModifier
            .drawWithCache(drawCache)
            .onMousePress(consumeEvent = true) {
                // A click toggles only this side effect, as a single undoable action.
                undoRedoQueue
                    .performAndAppend(toggleSideEffectActive(booster, sideEffect))
            }
            .tooltip(booster.sideEffectDisplayText(sideEffect))
    )
}

/**
 * Parses the clipboard into a booster type. With a slotIndex, a type from another slot is silently
 * ignored. With null, as in the empty row, any booster type is fitted.
 */
private fun SlotContextAction.Companion.pasteBooster(
    clipboardManager: ClipboardManager,
    slotIndex: Int?,
    fitBooster: (BoosterType) -> Unit,
): SlotContextAction = pasteFromClipboard(
    clipboardManager,
    ::boosterTypeFromClipboardText,
) { boosterType ->
    if (slotIndex != null) {
        if (slotIndex == boosterType.slotIndex) {
            fitBooster(boosterType)
        }
    } else {
        fitBooster(boosterType)
    }
}

/**
 * Row for one fitted booster: content, carousel, context menu, key shortcuts and the editor shown
 * while the slot is being edited.
 */
@Composable
private fun GridScope.BoosterSlotRow(
    testTag: String,
    booster: Booster,
    actions: BoosterSlotActions,
) {
    // Counts recompositions per test tag.
    CompositionCounters.recomposed(testTag)
    val boosterType = booster.type
    val tournamentRules = IxlavikContext.tournaments.activeRules
    val carousel = rememberBoosterCarousel(boosterType, tournamentRules = tournamentRules)
    val clipboardManager = LocalClipboardManager.current
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    val fit = LocalFit.current
    // Rebuilt when any captured input changes. Paste here is restricted to this booster's slot and
    // fits with preserveEnabledState false, so a pasted booster starts enabled.
    val contextActions = remember(booster, actions, clipboardManager, undoRedoQueue, windowManager, fit) {
        listOf(
            SlotContextAction.showInfo(windowManager, booster),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(
                clipboardManager,
                actions.clear,
            ) { booster.clipboardText() },
            SlotContextAction.copyToClipboard(
                clipboardManager,
            ) { booster.clipboardText() },
            SlotContextAction.pasteBooster(clipboardManager, boosterType.slotIndex) { booster ->
                actions.fitBooster(booster, false)
            },
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction.toggleEnabledState(actions.toggleEnabled),
            SlotContextAction.addToCargo(
                undoRedoQueue = undoRedoQueue,
                fit = fit,
                boosterType,
            )
        )
    }
    // The same list drives both the keyboard shortcuts and the side-effect menu items, so they
    // stay in step.
    val sideEffectActions = sideEffectContextActions(booster)
    // Carousel shortcuts keep the current enabled state and request the carousel animation.
    val onSelect: (BoosterType) -> Unit = remember(actions) {
        { boosterType: BoosterType ->
            actions.fitBooster(boosterType, true, true)
        }
    }
    val keyShortcuts = Modifier
        .carouselShortcuts(carousel, boosterType, onSelect)
        .then(sideEffectActions.toModifier())
    // A booster is invalid only when tournament rules are active and reject it; without rules
    // every row is valid.
    val isValid = remember(tournamentRules, boosterType) {
        tournamentRules == null || tournamentRules.isBoosterLegal(boosterType)
    }
    // On selection in the editor, the enabled state is preserved only if the chosen type is one of
    // the carousel's items. Otherwise the new booster starts enabled. Editing is then completed.
    SlotRow(
        modifier = Modifier.testTag(testTag),
        keyShortcuts = keyShortcuts,
        contextActions = contextActions,
        contextActionsAfterSeparator = { closeMenu ->
            SideEffectContextMenuItems(sideEffectActions, closeMenu)
        },
        isValid = isValid,
        editSlotContent = { onEditingCompleted ->
            BoosterSelectorRow(
                currentBooster = boosterType,
                carousel = carousel,
                onBoosterSelected = { booster ->
                    actions.fitBooster(
                        booster,
                        carousel.items.contains(booster),
                    )
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
    ) {
        BoosterSlotContent(
            booster = booster,
            carousel = carousel,
            toggleEnabled = actions.toggleEnabled,
        )
    }
}

/**
 * Builds "Activate All", "Deactivate All", then one toggle entry per side effect. The active-state
 * list is a remember key; it is compared by content, so the menu is rebuilt whenever any side
 * effect flips.
 */
@Composable
private fun sideEffectContextActions(booster: Booster): List<SlotContextAction> {
    val fit = booster.fit
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val sideEffectsActiveState = booster.type.sideEffects
        .map { booster.isSideEffectActive(it) }
    return remember(
        fit,
        undoRedoQueue,
        booster,
        sideEffectsActiveState,
    ) {
        // Activate All has showIfEnabled true only while some side effect is inactive, and
        // Deactivate All only while some is active. setSideEffectsActive returns null when nothing
        // would change, and then nothing is appended to the queue.
        listOf(
            SlotContextAction(
                "Activate All",
                showIfEnabled = sideEffectsActiveState.any { x -> !x },
                icon = { Icons.ActivateAllSideEffects() },
                shortcut = FitEditorKeyShortcuts.activateAllBoosterSideEffects,
                onPick = {
                    setSideEffectsActive(
                        booster,
                        booster.type.sideEffects.map { sideEffect -> sideEffect to true },
                    )?.let { action ->
                        undoRedoQueue.performAndAppend(action)
                    }
                },
            ),
            SlotContextAction(
                "Deactivate All",
                showIfEnabled = sideEffectsActiveState.any { x -> x },
                icon = { Icons.DeactivateAllSideEffects() },
                shortcut = FitEditorKeyShortcuts.deactivateAllBoosterSideEffects,
                onPick = {
                    setSideEffectsActive(
                        booster,
                        booster.type.sideEffects.map { sideEffect -> sideEffect to false },
                    )?.let { undoRedoQueue.performAndAppend(it) }
                },
            )
        ) + booster.type.sideEffects.mapIndexed { i, sideEffect ->
            SlotContextAction(
                booster.sideEffectDisplayText(sideEffect),
                icon = if (booster.isSideEffectActive(sideEffect)) {
                    { Icons.SideEffectIsActive() }
                } else {
                    // Inactive side effects get EmptyIcon instead of the active marker. getOrNull
                    // leaves side effects beyond the shortcut list without a shortcut.
                    EmptyIcon
                },
                shortcut = FitEditorKeyShortcuts.toggleBoosterSideEffect.getOrNull(i),
                onPick = {
                    undoRedoQueue
                        .performAndAppend(toggleSideEffectActive(booster, sideEffect))
                },
            )
        }
    }
}

/**
 * Trailing row for adding a booster. Its context menu holds only a paste that accepts any slot.
 * The list is rebuilt on each composition, and the row content is empty.
 */
@Composable
private fun GridScope.EmptyBoosterSlotRow(
    fitBooster: (BoosterType) -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    val contextActions = listOf(
        SlotContextAction.pasteBooster(clipboardManager, null, fitBooster),
    )
    SlotRow(
        modifier = Modifier.testTag("booster-row-empty"),
        contextActions = contextActions,
        editSlotContent = { onEditingCompleted ->
            BoosterSelectorRow(
                currentBooster = null,
                carousel = null,
                onBoosterSelected = remember(fitBooster, onEditingCompleted) {
                    { booster ->
                        fitBooster(booster)
                        // Editing is completed only after the booster has been fitted.
                        onEditingCompleted()
                    }
                },
                onEditingCancelled = onEditingCompleted
            )
        }
    ) {
    }
}

/**
 * Builds the per-row actions. Each action does nothing once ctx.stale is set.
 */
@Composable
private fun rememberBoosterSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
): BoosterSlotActions =
    rememberSlotActions(fit, slotIndex, undoRedoQueue) { ctx ->
        BoosterSlotActions(
            fitBooster = { boosterType, preserveEnabledState, triggerCarouselAnimation ->
                if (!ctx.stale) {
                    // Returns null when the slot already holds this type, and then nothing is
                    // queued. The carousel-animation flag is attached to the action before it is
                    // appended.
                    replaceBoosterAction(
                        fit = fit,
                        newBoosterType = boosterType,
                        preserveEnabledState = preserveEnabledState,
                    )?.let { action ->
                        undoRedoQueue.performAndAppend(action.withCarouselAnimation(triggerCarouselAnimation))
                    }
                }
            },
            clear = {
                if (!ctx.stale) {
                    // Removal and ctx.markStaleAction are combined with undoRedoTogether, so they
                    // are performed, undone and redone as one step. Nothing happens if the slot is
                    // already empty.
                    removeBoosterAction(fit, slotIndex)?.let { action ->
                        undoRedoQueue.performAndAppend(undoRedoTogether(action, ctx.markStaleAction()))
                    }
                }
            },
            toggleEnabled = {
                if (!ctx.stale) {
                    // The action requires a booster in slotIndex; inSlot with !! throws otherwise.
                    undoRedoQueue
                        .performAndAppend(toggleEnabledStateAction(fit, slotIndex))
                }
            },
        )
    }

/**
 * Returns the number of grid rows used: the title, each fitted booster, then the empty row.
 * Starting at row 10 with 2 boosters, rows 10–13 are used, rowIndex ends at 14 and 4 is returned.
 */
@Composable
fun GridScope.BoosterSection(
    firstRowIndex: Int,
    isFirst: Boolean = false,
    fit: Fit,
): Int {
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Boosters"))
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    fit.boosters.fitted.forEachIndexed { i, booster ->
        CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
            BoosterSlotRow(
                testTag = TestTags.FitEditor.boosterRow(i),
                booster = booster,
                actions = rememberBoosterSlotActions(fit, booster.type.slotIndex, undoRedoQueue),
            )
        }
    }
    CompositionLocalProvider(LocalRowIndex provides rowIndex++) {
        // Boosters added from the empty row use preserveEnabledState false, so they are always
        // fitted enabled.
        val fitBooster: (BoosterType) -> Unit = remember(fit, undoRedoQueue) {
            { eveItem: BoosterType ->
                replaceBoosterAction(
                    fit = fit,
                    newBoosterType = eveItem,
                    preserveEnabledState = false,
                )?.let { action ->
                    undoRedoQueue.performAndAppend(action)
                }
            }
        }
        EmptyBoosterSlotRow(fitBooster)
    }
    return rowIndex - firstRowIndex
}

/**
 * Looks up the booster in the new type's slot. Returns null when that slot already holds the same
 * type. Otherwise the replacement records the previous type and enabled state, or null for an
 * empty slot.
 */
fun replaceBoosterAction(
    fit: Fit,
    newBoosterType: BoosterType,
    preserveEnabledState: Boolean,
): FitEditingAction? {
    val currentBooster = fit.boosters.inSlot(newBoosterType.slotIndex)
    if (currentBooster?.type == newBoosterType) return null
    // The new booster keeps the old enabled state only when preserveEnabledState is true and the
    // slot was occupied; otherwise it is enabled. A disabled booster replaced with preserve true
    // stays disabled, and with false becomes enabled.
    return BoosterReplacement(
        fit = fit,
        prevBooster = currentBooster?.let { BoosterInfo(type = it.type, enabled = it.enabled) },
        newBooster = BoosterInfo(
            type = newBoosterType,
            enabled = if (preserveEnabledState && currentBooster != null) currentBooster.enabled else true,
        )
    )
}

/**
 * Null when the slot is empty. Otherwise the replacement has no new booster and records the
 * removed type and enabled state for undo.
 */
private fun removeBoosterAction(fit: Fit, slotIndex: Int): FitEditingAction? {
    return fit.boosters.inSlot(slotIndex)?.let { booster ->
        BoosterReplacement(
            fit = fit,
            prevBooster = BoosterInfo(booster.type, booster.enabled),
            newBooster = null,
        )
    }
}

/**
 * Requires a booster in slotIndex at construction and at each perform or revert; !! throws
 * otherwise.
 */
private fun toggleEnabledStateAction(fit: Fit, slotIndex: Int) = object : FitEditingAction {

    // The target state is fixed when the action is created, so redo sets the same value and revert
    // sets its inverse, rather than toggling again.
    private val newState = !fit.boosters.inSlot(slotIndex)!!.enabledState.value

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() {
        // The booster is looked up by slot on every call instead of reusing a Booster reference.
        val booster = fit.boosters.inSlot(slotIndex)!!
        setEnabled(booster, newState)
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() {
        val booster = fit.boosters.inSlot(slotIndex)!!
        setEnabled(booster, !newState)
    }
}

/**
 * Creates one SetSideEffectState per pair, recording each side effect's current state as
 * prevState.
 */
private fun setSideEffectsActive(
    booster: Booster,
    sideEffectsActiveState: Collection<Pair<BoosterType.SideEffect, Boolean>>,
): FitEditingAction? {
    val fit = booster.fit
    val changes = sideEffectsActiveState
        .map { (sideEffect, newState) ->
            SetSideEffectState(
                fit = fit,
                slot = booster.type.slotIndex,
                sideEffect = sideEffect,
                prevState = booster.isSideEffectActive(sideEffect),
                newState = newState,
            )
        }
    // Null when no pair changes anything. Otherwise every pair, including unchanged ones, goes
    // into the composite action.
    if (changes.all { it.newState == it.prevState }) return null
    return compositeFitEditingAction(changes)
}

/**
 * prevState is read when the action is created, and newState is its inverse.
 */
private fun toggleSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect): FitEditingAction {
    val prevState = booster.isSideEffectActive(sideEffect)
    return SetSideEffectState(
        fit = booster.fit,
        slot = booster.type.slotIndex,
        sideEffect = sideEffect,
        prevState = prevState,
        newState = !prevState,
    )
}

/**
 * Without a booster type, returns the general booster autosuggest. With one, returns a
 * slot-specific suggester whose empty query yields the carousel's items. A non-null boosterType
 * requires a non-null carousel; carousel!! throws otherwise.
 */
@Composable
private fun rememberAutoSuggest(
    boosterType: BoosterType?,
    carousel: Carousel<BoosterType>?,
): suspend (String) -> List<BoosterType> {
    return when (boosterType) {
        null -> IxlavikContext.autoSuggest.boosterTypes
        else -> {
            carousel!!
            val autoSuggest = IxlavikContext.autoSuggest
                .rememberForBoosterTypes(boosterType.slot)
            remember(autoSuggest, carousel) {
                autoSuggest.onEmptyQueryReturn {
                    carousel.items
                }
            }
        }
    }
}

/**
 * With active tournament rules, wraps the suggester so illegal boosters are dropped from its
 * results. Without rules, the same function is returned unchanged.
 */
@Composable
private fun (suspend (String) -> List<BoosterType>).withActiveTournamentRules(): suspend (String) -> List<BoosterType> {
    return IxlavikContext.tournaments.activeRules?.let { rules ->
        remember(this, rules) {
            filterResults { boosterType ->
                rules.isBoosterLegal(boosterType)
            }
        }
    } ?: this
}

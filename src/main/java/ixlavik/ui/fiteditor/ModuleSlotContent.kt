/*
 * Draws the cells of a module slot row and the widgets that edit it. Two provider interfaces let
 * the row hand off drawing a fitted module and drawing the module picker. ModuleSlotContent fills
 * grid cells 0 to 6 from a Module and turns mouse presses on the state icon into the toggle
 * callbacks it is given. SpoolupCyclesIndicator shows the spool-up cycles and
 * SpoolupCyclesSelector edits them. ModuleSelector feeds an item selector with suggestions for the
 * slot's kind and ignores any pick that has a cannot-fit reason.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import compose.input.KeyShortcut
import compose.input.MouseButton
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.Module
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.TextField
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.tooltip
import ixlavik.utils.onEmptyQueryReturn
import kotlin.math.roundToInt

/** Shows a fitted module as the cells of its slot row. */
interface ModuleSlotContentProvider {
    /**
     * As an interface member it takes the row scope as a parameter instead of as a receiver; the
     * other parameters match those of ModuleSlotContent.
     */
    @Composable
    fun content(
        scope: GridScope.GridRowScope,
        module: Module,
        moduleCount: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: () -> Unit,
        toggleOverloaded: () -> Unit,
        toggleOnline: () -> Unit,
        showSpoolupCyclesSelector: () -> Unit,
    )
}

/** Shows the module picker of a slot row; [carousel] is null for an empty slot. */
interface ModuleSelectorProvider {
    /**
     * onModuleSelected receives the picked type; onEditingCancelled ends editing without a pick.
     */
    @Composable
    fun content(
        scope: GridScope.GridRowScope,
        carousel: Carousel<ModuleType>?,
        onModuleSelected: (ModuleType) -> Unit,
        onEditingCancelled: () -> Unit,
    )
}

/**
 * The cells of a fitted [module] ([moduleCount] of them if not null): the state icon (a click
 * toggles active, Alt+click online, a middle click overloaded), the name, the spool-up cycles, the
 * loaded charge, the range and the effect.
 */
@Composable
fun GridScope.GridRowScope.ModuleSlotContent(
    module: Module,
    moduleCount: Int?,
    carousel: Carousel<ModuleType>,
    togglePrimaryState: () -> Unit,
    toggleOverloaded: () -> Unit,
    toggleOnline: () -> Unit,
    showSpoolupCyclesSelector: () -> Unit,
) {
    // Both press handlers consume the press. The first one checks Alt, so Alt+click toggles online
    // and a plain click toggles active.
    cell(0) {
        Icons.ModuleState(
            module.state,
            Modifier
                .testTag("module-state")
                .onMousePress(consumeEvent = true) {
                    if (it.keyboardModifiers.isAltPressed) toggleOnline() else togglePrimaryState()
                }
                .onMousePress(MouseButton.Middle, consumeEvent = true) { toggleOverloaded() }
        )
    }
    TypeIconCell(module)
    cell(2) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets the name shrink before the spool-up indicator does.
            // With a count it reads, for example, "3x Name" for moduleCount 3.
            CarouselSlotContent(carousel, module.type, modifier = Modifier.weight(1f, fill = false)) {
                if (moduleCount == null) it.name else "${moduleCount}x ${it.name}"
            }
            // ModuleSpoolupIndicatorSlot returns a content lambda, which is called right away with
            // this row scope and the module's type.
            ModuleSpoolupIndicatorSlot(module, showSpoolupCyclesSelector)(this, module.type)
        }
    }
    // Without a loaded charge, cells 3 and 4 stay empty.
    module.loadedCharge?.let {
        cell(3, span = 2) {
            // Long charge names are cut with an ellipsis, so the tooltip carries the full name.
            Text(it.type.name, Modifier.padding(end = IxlavikTheme.spacing.small).tooltip(it.type.name), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    cell(5) { TextAndTooltipCell(displayedModuleRange(module)) }
    cell(6) { TextAndTooltipCell(displayedModuleEffect(module)) }
}

/** The module's spool-up cycles; a click calls [showSpoolupCyclesSelector]. */
@Composable
fun SpoolupCyclesIndicator(module: Module, showSpoolupCyclesSelector: () -> Unit) {
    // Draws nothing for a module without spool-up cycles. The value is rounded, so 4.6 shows as 5.
    val cycles = module.spoolupCycles?.value?.roundToInt() ?: return
    Row(
        Modifier
            .clickable(onClick = showSpoolupCyclesSelector)
            .tooltip("Spool-up cycles: $cycles of ${module.maxSpoolupCycles?.roundToInt()}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is 60% of the slot row height.
        Icons.SpoolupCycles(Modifier.size(IxlavikTheme.sizes.fitEditorSlotRowHeight * 0.6f))
        Text("$cycles")
    }
}

/**
 * A popup field for the spool-up cycles of [module], from 0 to the most; Enter calls [onSelected]
 * with a valid number, Escape [onDismiss].
 */
@Composable
fun SpoolupCyclesSelector(module: Module, onSelected: (Double) -> Unit, onDismiss: () -> Unit) {
    // Without a maximum there is nothing to choose, so no popup is shown.
    val max = module.maxSpoolupCycles?.roundToInt() ?: return
    var text by remember { mutableStateOf("${module.spoolupCycles?.value?.roundToInt()}") }
    // Valid text is a whole number from 0 to max after trimming. With max 10, " 7 " gives 7, while
    // "11" or "7.5" gives null, which marks the field as an error and makes Enter do nothing.
    val cycles = text.trim().toIntOrNull()?.takeIf { it in 0..max }
    val focusRequester = remember { FocusRequester() }
    // Always expanded; the caller removes it through onDismiss or after onSelected.
    DropdownMenu(expanded = true, onDismissRequest = onDismiss) {
        IxlavikTheme.TextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .focusRequester(focusRequester)
                .onKeyShortcut(KeyShortcut.anyEnter()) { cycles?.let { onSelected(it.toDouble()) } }
                .onKeyShortcut(Key.Escape) { onDismiss() },
            label = { Text("Spool-up cycles (0-$max)") },
            isError = cycles == null,
            singleLine = true,
        )
    }
    // Runs SpoolupCyclesFocusRequest keyed on the remembered requester, so it does not restart on
    // each recomposition.
    LaunchedEffect(focusRequester, block = SpoolupCyclesFocusRequest(focusRequester))
}

/**
 * Selects a module for a slot of [slotGroup]'s kind; one that can't be fitted shows why and isn't
 * selected.
 */
@Composable
fun GridScope.GridRowScope.ModuleSelector(
    slotGroup: ModuleSlotGroup,
    carousel: Carousel<ModuleType>?,
    cannotFitReason: (ModuleType) -> String?,
    onModuleSelected: (ModuleType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val suggestions = IxlavikContext.autoSuggest.rememberForModuleTypes(slotGroup.slotType)
    // For a filled slot, an empty query lists the carousel's modules; an empty slot has no
    // carousel and keeps the plain suggestions.
    val autoSuggest = remember(suggestions, carousel) {
        if (carousel == null) suggestions else suggestions.onEmptyQueryReturn { carousel.items }
    }
    // A pick with a cannot-fit reason is dropped silently; the reason is only shown beside the
    // suggestion.
    ItemSelectorRow(
        onItemSelected = { if (cannotFitReason(it) == null) onModuleSelected(it) },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        suggestItem = { moduleType, _ -> ModuleSuggestion(moduleType, cannotFitReason(moduleType)) },
        inputFieldLabel = "Module name",
        marketGroup = IxlavikContext.eveData.marketGroups.modules,
        itemFilters = { it is ModuleType },
        useDeleteInsteadOfBackspace = carousel == null,
    )
}

@Composable
private fun RowScope.ModuleSuggestion(moduleType: ModuleType, cannotFitReason: String?) {
    Text(moduleType.name)
    if (cannotFitReason != null)
        // The reason follows the name as an error-coloured caption.
        Text("  $cannotFitReason", color = IxlavikTheme.colors.base().errorContent, style = IxlavikTheme.textStyles.caption)
}

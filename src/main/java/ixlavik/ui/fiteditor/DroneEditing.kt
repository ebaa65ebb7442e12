/*
 * Turns drone edits into undoable actions and provides the drone slot's helpers.
 * DroneGroupReplacement removes and adds groups by slot index, reverting by swapping its two
 * sides. rememberCarouselDroneTypes builds the types a drone slot can cycle through. The clipboard
 * functions write a group as its display text, with three extra lines for a mutated type, and
 * parse both forms back. DroneMutationDialog edits a mutation live through two callbacks,
 * replacing the slot's type or setting its attribute values.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Slider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.dp
import compose.widgets.FlatButtonWithText
import compose.widgets.GridScope
import eve.data.Attribute
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.Mutaplasmid
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.maxDroneGroupSize
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.InnerDialog
import ixlavik.utils.TextDropdownField

/**
 * The wrapper gives callers a default of false for the animation flag, which the stored function
 * type can't provide.
 */
class DroneSlotActions(
    private val fitDroneGroup: (DroneType, Int, Boolean, Boolean) -> Unit,
    val replaceDrones: (DroneType) -> FitEditingAction?,
    val clear: () -> Unit,
    val toggleActive: () -> Unit,
    val addAmount: (Int) -> Unit,
) {
    fun fitDroneGroup(droneType: DroneType, amount: Int, preserveActiveState: Boolean, triggerCarouselAnimation: Boolean = false) =
        fitDroneGroup.invoke(droneType, amount, preserveActiveState, triggerCarouselAnimation)
}

/** A drone group in [slotIndex]; a null [active] makes a new group active if the fit allows it. */
data class DroneGroupInfo(val slotIndex: Int, val type: DroneType, val size: Int, val active: Boolean?)

/**
 * Replaces the drone group [prevDroneGroup] (none if null) with [newDroneGroup] (none if null).
 */
class DroneGroupReplacement(
    private val fit: Fit,
    private val prevDroneGroup: DroneGroupInfo?,
    private val newDroneGroup: DroneGroupInfo?,
) : FitEditingAction {
    /**
     * The new group is added inactive and only then activated, so that canMakeActive can judge the
     * group as actually fitted. A recorded active state is restored as is, while a null one asks
     * the fit.
     */
    private fun FittingEngine.ModificationScope.replace(from: DroneGroupInfo?, to: DroneGroupInfo?) {
        if (from != null)
            removeDroneGroup(fit, from.slotIndex)
        if (to != null) {
            val droneGroup = addDroneGroup(fit, to.type, to.size, false, to.slotIndex)
            setActive(droneGroup, to.active ?: canMakeActive(droneGroup))
        }
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = replace(prevDroneGroup, newDroneGroup)

    context(FitEditorUndoRedoContext)
    /**
     * Undoing a clear (newDroneGroup null) re-adds the old group in its original slot index with
     * its recorded size and active state.
     */
    override fun FittingEngine.ModificationScope.revertEdit() = replace(newDroneGroup, prevDroneGroup)
}

/**
 * Supplies the composable content of a drone slot row, given the group, its carousel and a toggle
 * callback.
 */
fun interface DroneSlotContentProvider {
    @Composable
    fun content(scope: GridScope.GridRowScope, droneGroup: DroneGroup, carousel: Carousel<CarouselDroneType>, toggleActive: () -> Unit)
}

/**
 * A carousel entry pairs a drone type with a group size.
 */
data class CarouselDroneType(val droneType: DroneType, val amount: Int)

/**
 * The drones of [droneType]'s market group that the rules allow and the fit can hold, and [droneType].
 */
@Composable
fun rememberCarouselDroneTypes(droneType: DroneType, fit: Fit, tournamentRules: TournamentRules?): List<DroneType> =
    remember(droneType, fit, tournamentRules) {
        /**
         * The fit's total bandwidth, capacity and active count feed the size check below; a type
         * whose maximum group size is 0 is left out.
         */
        val drones = fit.drones
        val group = droneType.marketGroup?.itemTypes?.filterIsInstance<DroneType>().orEmpty().filter {
            (tournamentRules?.isDroneLegal(it) ?: true)
                && it.maxDroneGroupSize(drones.bandwidth.total, drones.capacity.total, drones.activeCount.total) > 0
        }
        /**
         * droneType is prepended when the filter dropped it or it has no market group, so the
         * current type always has an index; e.g. with no market group the result is just
         * listOf(droneType).
         */
        if (droneType in group) group else listOf(droneType) + group
    }

/** The icon of a suggested item, before its name. */
@Composable
fun DefaultSuggestedEveItemTypeIcon(itemType: EveItemType) =
    Icons.EveItemType(itemType, Modifier.padding(end = IxlavikTheme.spacing.small).size(IxlavikTheme.sizes.fitEditorSlotRowHeight))

/**
 * Invalid text is drawn in errorColor; valid text stays unstyled.
 */
fun String.withValidUsageStyle(isValid: Boolean, errorColor: Color) =
    if (isValid) AnnotatedString(this) else AnnotatedString(this, SpanStyle(color = errorColor))

/**
 * "5x Hobgoblin II"; a mutated type adds its base type, its mutaplasmid and its values, one a line.
 */
fun DroneGroup.clipboardText(): String {
    // A mutated type gives four lines: the display text, then base type name, mutaplasmid name and
    // "attribute value" pairs joined by ", ". dynamicDroneGroupFromClipboardText expects exactly
    // this layout.
    val mutation = type.mutation ?: return droneGroupDisplayText(size, type)
    return listOf(
        droneGroupDisplayText(size, type),
        mutation.baseType.name,
        mutation.mutaplasmid.name,
        mutation.mutatedAttributesAndValues().joinToString(", ") { (attribute, value) -> "${attribute.name} $value" },
    ).joinToString("\n")
}

/**
 * Group 1 is the optional count before "x "; for "Hobgoblin II" it matches nothing and comes out
 * as an empty string.
 */
private val droneGroupTextRegex = Regex("""(?:(\d+)x )?(.+)""")

/** The drone type and amount (null if not given) of "5x Hobgoblin II" or "Hobgoblin II". */
fun droneGroupFromClipboardText(text: String): Pair<DroneType, Int?>? {
    // An empty amount string makes toIntOrNull return null, so a missing count yields a null
    // amount rather than a failure.
    val (amount, name) = droneGroupTextRegex.matchEntire(text.trim())?.destructured ?: return null
    val droneType = IxlavikContext.eveData.itemTypesByName[name] as? DroneType ?: return null
    return droneType to amount.toIntOrNull()
}

/** A new mutated drone type and the amount, from the text of [clipboardText]. */
fun dynamicDroneGroupFromClipboardText(text: String): Pair<DroneType, Int?>? = runCatching {
    val eveData = IxlavikContext.eveData
    val lines = text.trim().lines().map { it.trim() }
    // Only the four-line mutated layout is accepted; the single-line form is left to
    // droneGroupFromClipboardText.
    if (lines.size != 4) return null
    val baseType = eveData.itemTypesByName[lines[1]] as? DroneType ?: return null
    val mutaplasmid = eveData.mutaplasmidsFor(baseType).find { it.name == lines[2] } ?: return null
    // Each ", "-separated entry is split at spaces into an attribute name and its value.
    val values = lines[3].split(", ").associate {
        val (name, value) = it.split(' ')
        eveData.attribute(name) to value.toDouble()
    }
    // The type is rebuilt by mutating the base type with the parsed values, and the amount comes
    // only from the count in the first line.
    mutaplasmid.mutate(baseType, values) to droneGroupTextRegex.matchEntire(lines[0])?.groupValues?.get(1)?.toIntOrNull()
}.getOrNull()

/**
 * Pasting the item that [fromText], or else [dynamicFromText] (a mutated item's text), reads from the clipboard.
 */
@Composable
fun <T : Any> rememberPastePossiblyDynamicItem(
    fromText: (String) -> T?,
    dynamicFromText: (String) -> T?,
    onPaste: (T) -> Unit,
): SlotContextAction {
    val clipboardManager = LocalClipboardManager.current
    // The value is remembered against all four inputs, so new lambdas rebuild it. Plain text is
    // tried first; the mutated form is tried only when that fails.
    return remember(clipboardManager, fromText, dynamicFromText, onPaste) {
        SlotContextAction.pasteFromClipboard(clipboardManager, { fromText(it) ?: dynamicFromText(it) }, onPaste)
    }
}

/**
 * Edits the mutation of [droneType], first mutating it if it isn't. [setReplacement] puts a new mutated type
 * in the slot (null puts [droneType] back); [setMutatedAttributeValues] sets values of the type in the slot
 * (null resets them).
 */
@Composable
fun DroneMutationDialog(
    droneType: DroneType,
    setReplacement: (DroneType?) -> Unit,
    setMutatedAttributeValues: (Array<Pair<Attribute<*>, Double>>?) -> Unit,
    onCloseRequest: () -> Unit,
) {
    val mutaplasmids = remember(droneType) { IxlavikContext.eveData.mutaplasmidsFor(droneType) }
    // Holds the type the dialog shows, starting as droneType only when it is already mutated;
    // otherwise it stays null until the effect below mutates it.
    var mutatedType by remember(droneType) { mutableStateOf(droneType.takeIf { it.mutation != null }) }
    // The stored values are cleared first. Choosing droneType's own mutaplasmid gives a null
    // replacement, which puts droneType back; any other choice mutates its base type afresh.
    fun mutateWith(mutaplasmid: Mutaplasmid) {
        setMutatedAttributeValues(null)
        val replacement = if (mutaplasmid == droneType.mutation?.mutaplasmid) null else mutaplasmid.mutate(droneType.baseType)
        setReplacement(replacement)
        mutatedType = replacement ?: droneType
    }
    // When the dialog opens on an unmutated type, it mutates that type with the first mutaplasmid,
    // which requires the list to be non-empty.
    LaunchedEffect(droneType) {
        if (mutatedType == null)
            mutateWith(mutaplasmids.first())
    }
    // Nothing is drawn until a mutated type exists.
    val mutation = mutatedType?.mutation ?: return
    InnerDialog(confirmButtonText = "Close", dismissButtonText = null, onConfirm = onCloseRequest, onDismiss = onCloseRequest) {
        Column(verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
            Text("Mutate ${droneType.baseType.name}", style = IxlavikTheme.textStyles.mediumHeading)
            TextDropdownField(mutaplasmids, mutation.mutaplasmid, { _, it -> mutateWith(it) }, "Mutaplasmid", itemText = { it.name })
            for ((attribute, value) in mutation.mutatedAttributesAndValues()) {
                // Each slider is bounded by the attribute's allowed range, and the reported value
                // is coerced into it before it is set.
                val range = mutation.attributeValueRange(attribute)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(attribute.displayName ?: attribute.name, Modifier.width(140.dp))
                    Slider(
                        value = value.toFloat(),
                        onValueChange = { setMutatedAttributeValues(arrayOf(attribute to it.toDouble().coerceIn(range))) },
                        modifier = Modifier.width(200.dp),
                        valueRange = range.start.toFloat()..range.endInclusive.toFloat(),
                    )
                    // Shows the value with at most two decimals.
                    Text(value.toDecimalWithPrecisionAtMost(2), Modifier.padding(start = IxlavikTheme.spacing.small))
                }
            }
            // With a mutated droneType, Reset restores it with its values cleared; otherwise it
            // remutates the base type with the current mutaplasmid.
            FlatButtonWithText("Reset") { mutateWith(droneType.mutation?.mutaplasmid ?: mutation.mutaplasmid) }
        }
    }
}

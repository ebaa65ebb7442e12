/*
 * Turns booster edits into undoable fit editing actions. BoosterReplacement swaps one booster for
 * another in a slot, and SetSideEffectState switches a side effect of the booster in a slot. Each
 * one reverts by running the same change with its before and after values swapped.
 * rememberBoosterCarousel builds the list of boosters a slot can cycle through. The clipboard
 * functions write a booster as its type name and read it back by looking that name up.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.BoosterType
import ixlavik.IxlavikContext
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.tournaments.TournamentRules

/**
 * Per-slot callbacks; fitBooster wraps the stored function because a function-typed property can't
 * have default arguments, so callers may leave out the animation flag, which then defaults to
 * false.
 */
class BoosterSlotActions(
    private val fitBooster: (BoosterType, Boolean, Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    fun fitBooster(boosterType: BoosterType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean = false) =
        fitBooster.invoke(boosterType, preserveEnabledState, triggerCarouselAnimation)
}

data class BoosterInfo(val type: BoosterType, val enabled: Boolean)

/**
 * Replaces the booster [prevBooster] (none if null) with [newBooster] (none if null) in their slot.
 */
class BoosterReplacement(
    private val fit: Fit,
    private val prevBooster: BoosterInfo?,
    private val newBooster: BoosterInfo?,
) : FitEditingAction {
    /**
     * Removal goes first and uses from's slot index, then to's type is fitted with its recorded
     * enabled state; with a null side, only the other step runs.
     */
    private fun FittingEngine.ModificationScope.replace(from: BoosterInfo?, to: BoosterInfo?) {
        if (from != null)
            removeBooster(fit, from.type.slotIndex)
        if (to != null)
            fitBooster(fit, to.type, to.enabled)
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = replace(prevBooster, newBooster)

    context(FitEditorUndoRedoContext)
    /**
     * Reverting replaces newBooster with prevBooster, e.g. undoing a clear (new is null) refits
     * the old booster with its former enabled state.
     */
    override fun FittingEngine.ModificationScope.revertEdit() = replace(newBooster, prevBooster)
}

/**
 * Sets [sideEffect] of the booster in [slot] to [newState]; reverting sets it to [prevState].
 */
class SetSideEffectState(
    private val fit: Fit,
    private val slot: Int,
    private val sideEffect: BoosterType.SideEffect,
    val prevState: Boolean,
    val newState: Boolean,
) : FitEditingAction {
    context(FitEditorUndoRedoContext)
    /**
     * The booster is looked up in the slot on each run rather than held, so the change applies to
     * whatever booster occupies the slot at that moment; `!!` requires one to be there.
     */
    override fun FittingEngine.ModificationScope.performEdit() =
        setSideEffectActive(fit.boosters.inSlot(slot)!!, sideEffect, newState)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() =
        setSideEffectActive(fit.boosters.inSlot(slot)!!, sideEffect, prevState)
}

/**
 * The boosters of [boosterType]'s market group and slot that the rules allow, and [boosterType].
 */
@Composable
fun rememberBoosterCarousel(boosterType: BoosterType, tournamentRules: TournamentRules?): Carousel<BoosterType> =
    remember(boosterType, tournamentRules) {
        // Without a market group, the carousel holds only boosterType itself.
        val group = boosterType.marketGroup?.itemTypes?.filterIsInstance<BoosterType>() ?: listOf(boosterType)
        Carousel(group.filter {
            // boosterType is always kept, even when the rules reject it, so Carousel.next and
            // previous find its index; null rules allow every booster of the same slot.
            it == boosterType || (it.slot == boosterType.slot && (tournamentRules?.isBoosterLegal(it) ?: true))
        })
    }

/** The booster's type name; [boosterTypeFromClipboardText] reads it back. */
fun Booster.clipboardText() = type.name

/**
 * Surrounding whitespace is trimmed, and a name that is unknown or belongs to a non-booster type
 * gives null.
 */
fun boosterTypeFromClipboardText(text: String): BoosterType? =
    IxlavikContext.eveData.itemTypesByName[text.trim()] as? BoosterType

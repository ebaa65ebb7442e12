package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.input.onKeyShortcut
import ixlavik.fitting.FittingEngine

/**
 * The items a slot's item can be switched to in turn, e.g. the variations of a booster.
 */
class Carousel<T>(val items: List<T>) {
    fun next(item: T): T = items[(items.indexOf(item) + 1).mod(items.size)]

    fun previous(item: T): T = items[(items.indexOf(item) - 1).mod(items.size)]
}

/** Whether the next change shown by a [CarouselSlotContent] slides in. */
@Volatile
private var animateNextCarouselChange = false

/**
 * Selects the next or previous carousel item with [FitEditorKeyShortcuts.carouselNext] and
 * [FitEditorKeyShortcuts.carouselPrevious].
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, currentItem: T, onSelect: (T) -> Unit): Modifier = this
    .onKeyShortcut(FitEditorKeyShortcuts.carouselNext) { onSelect(carousel.next(currentItem)) }
    .onKeyShortcut(FitEditorKeyShortcuts.carouselPrevious) { onSelect(carousel.previous(currentItem)) }

/**
 * The name of [currentItem]; a change of its [itemType] made by an action
 * [withCarouselAnimation] slides in from the side of the carousel it comes from.
 */
@Composable
fun <T> CarouselSlotContent(
    carousel: Carousel<T>,
    currentItem: T,
    itemType: (T) -> Any? = { it },
    modifier: Modifier = Modifier,
    name: (T) -> String,
) {
    AnimatedContent(
        targetState = currentItem,
        modifier = modifier,
        contentKey = itemType,
        transitionSpec = {
            if (!animateNextCarouselChange)
                EnterTransition.None togetherWith ExitTransition.None
            else {
                animateNextCarouselChange = false
                val direction = if (carousel.items.indexOf(targetState) >= carousel.items.indexOf(initialState)) 1 else -1
                slideInVertically { it * direction } togetherWith slideOutVertically { -it * direction }
            }
        },
    ) {
        Text(name(it), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The action, making the carousel change it shows (when performed, undone or redone) slide in if
 * [trigger].
 */
fun FitEditingAction.withCarouselAnimation(trigger: Boolean = true): FitEditingAction {
    if (!trigger)
        return this
    val action = this
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            animateNextCarouselChange = true
            with(action) { performEdit() }
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            animateNextCarouselChange = true
            with(action) { revertEdit() }
        }
    }
}

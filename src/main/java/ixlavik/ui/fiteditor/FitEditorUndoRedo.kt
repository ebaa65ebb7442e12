package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import compose.widgets.SingleItemListSelectionModel
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.utils.UndoRedoAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * What the fit editor's undoable actions run in.
 */
class FitEditorUndoRedoContext(
    val fit: Fit,
    val slotSelectionModel: SingleItemListSelectionModel<*>?,
    val moduleSlotGroupsState: ModuleSlotGroupsState?,
    val showError: (String) -> Unit,
)

val LocalSlotSelectionModel = staticCompositionLocalOf<SingleItemListSelectionModel<*>?> { null }

/**
 * An undoable change of a fit; [perform] and [revert] apply it and save the fits.
 */
interface FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {
    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.performEdit()

    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.revertEdit()

    override suspend fun perform(context: FitEditorUndoRedoContext) =
        IxlavikContext.fits.modifyAndSave { with(context) { performEdit() } }

    override suspend fun revert(context: FitEditorUndoRedoContext) =
        IxlavikContext.fits.modifyAndSave { with(context) { revertEdit() } }
}

context(FitEditorUndoRedoContext)
suspend fun FitEditingAction.perform() = perform(this@FitEditorUndoRedoContext)

context(FitEditorUndoRedoContext)
suspend fun FitEditingAction.revert() = revert(this@FitEditorUndoRedoContext)

/**
 * Performs [actions] in order and reverts them in reverse order, as one step.
 */
fun compositeFitEditingAction(actions: List<FitEditingAction>): FitEditingAction = object : FitEditingAction {
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() =
        actions.forEach { with(it) { performEdit() } }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() =
        actions.asReversed().forEach { with(it) { revertEdit() } }
}

/**
 * The fit editor's undo and redo stacks. Actions run one at a time, in the order they are given.
 */
class FitEditorUndoRedoQueue(
    private val context: FitEditorUndoRedoContext,
    private val coroutineScope: CoroutineScope,
) {
    private val undoStack = mutableListOf<UndoRedoAction<FitEditorUndoRedoContext>>()
    private val redoStack = mutableListOf<UndoRedoAction<FitEditorUndoRedoContext>>()
    private val mutex = Mutex()

    private fun run(block: suspend () -> Unit) {
        coroutineScope.launch { mutex.withLock { block() } }
    }

    fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>) = append(action, perform = true)

    /**
     * Adds [action] to the undo stack, performing it first if [perform]; otherwise it is one
     * already applied, e.g. live by a dialog.
     */
    fun append(action: UndoRedoAction<FitEditorUndoRedoContext>, perform: Boolean = false) = run {
        if (perform)
            action.perform(context)
        undoStack += action
        redoStack.clear()
    }

    fun undo() = run {
        undoStack.removeLastOrNull()?.let {
            it.revert(context)
            redoStack += it
        }
    }

    fun redo() = run {
        redoStack.removeLastOrNull()?.let {
            it.perform(context)
            undoStack += it
        }
    }
}

val LocalFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> { error("No undo/redo queue") }

/**
 * The state shared by the actions of one slot: once [stale] (e.g. after the slot's item is
 * removed), the actions do nothing.
 */
class SlotActionsContext {
    var stale = false
        private set

    /** An action that marks the slot's actions stale, and fresh again when reverted. */
    fun markStaleAction() = object : UndoRedoAction<FitEditorUndoRedoContext> {
        override suspend fun perform(context: FitEditorUndoRedoContext) {
            stale = true
        }

        override suspend fun revert(context: FitEditorUndoRedoContext) {
            stale = false
        }
    }
}

@Composable
fun <T> rememberSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
    factory: SlotActionsContext.(SlotActionsContext) -> T,
): T = remember(fit, slotIndex, undoRedoQueue) {
    SlotActionsContext().let { it.factory(it) }
}

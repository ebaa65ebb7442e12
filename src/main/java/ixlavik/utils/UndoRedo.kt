package ixlavik.utils

/**
 * An action that can be performed and reverted within a context.
 */
interface UndoRedoAction<in C> {
    suspend fun perform(context: C)
    suspend fun revert(context: C)
}

/**
 * Performs the actions in the given order, and reverts them in the reverse order, as one step.
 */
fun <C> undoRedoTogether(vararg actions: UndoRedoAction<C>): UndoRedoAction<C> = object : UndoRedoAction<C> {
    override suspend fun perform(context: C) {
        for (action in actions)
            action.perform(context)
    }

    override suspend fun revert(context: C) {
        for (action in actions.reversed())
            action.revert(context)
    }
}

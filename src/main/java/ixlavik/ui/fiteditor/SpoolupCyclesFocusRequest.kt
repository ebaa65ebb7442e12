/*
 * Suspending function object that requests focus on the held requester whenever it is invoked.
 */
package ixlavik.ui.fiteditor

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

class SpoolupCyclesFocusRequest(
    private val focusRequester: FocusRequester
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}

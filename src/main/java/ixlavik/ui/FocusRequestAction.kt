/*
 * Requests focus through the held focus requester whenever it is invoked from a coroutine.
 */
package ixlavik.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class FocusRequestAction(
    private val focusRequester: FocusRequester,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}

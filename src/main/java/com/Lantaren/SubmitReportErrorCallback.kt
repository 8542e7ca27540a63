/*
 * Shows a failure string in a snackbar, then clears the shared submitting flag, all on the main
 * dispatcher.
 */
package com.Lantaren

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SubmitReportErrorCallback(
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val isSubmitting: MutableState<Boolean>
) : (String) -> Unit {

    override fun invoke(errorMsg: String) {
        coroutineScope.launch(Dispatchers.Main) {
            // showSnackbar suspends until the snackbar is dismissed, so the flag stays true while
            // the message shows.
            snackbarHostState.showSnackbar("❌ $errorMsg")
            isSubmitting.value = false
        }
    }
}

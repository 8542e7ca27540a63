/*
 * Clears a shared Compose submitting flag on the main dispatcher whenever invoked as a no-argument
 * function.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SubmitReportDoneCallback(
    private val coroutineScope: CoroutineScope,
    private val isSubmitting: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // The write runs on the main thread whichever thread calls invoke.
        coroutineScope.launch(Dispatchers.Main) {
            isSubmitting.value = false
        }
    }
}

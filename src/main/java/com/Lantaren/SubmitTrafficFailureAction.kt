/*
 * Failure callback for traffic submission: shows the prefixed error text, then clears it after
 * four seconds.
 */
package com.Lantaren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SubmitTrafficFailureAction(
    private val viewModel: QrScannerViewModel
) : (String) -> Unit {
    override fun invoke(msg: String) {
        viewModel.errorMessage.value = "❌ خطا در ثبت تردد: $msg"
        // The clear runs on viewModelScope, so it stops if the view model is cleared.
        viewModel.viewModelScope.launch {
            delay(4000)
            viewModel.errorMessage.value = null
        }
    }
}

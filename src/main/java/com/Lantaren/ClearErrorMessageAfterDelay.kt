/*
 * Suspends for four seconds, then clears the view model's error message.
 */
package com.Lantaren

import kotlinx.coroutines.delay

suspend fun QrScannerViewModel.clearErrorMessageAfterDelay() {
    delay(4000)
    errorMessage.value = null
}

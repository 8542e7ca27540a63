/*
 * Shows an error asking the user to turn on internet, then clears it after 3 s.
 */
package com.Lantaren

import kotlinx.coroutines.delay

suspend fun QrScannerViewModel.showInternetHint() {
    errorMessage.value = "❌ لطفاً ابتدا اینترنت خود را روشن کنید."
    delay(3000)
    errorMessage.value = null
}

/*
 * Shows a generic system error message for 4 s, then clears it.
 */
package com.Lantaren

import kotlinx.coroutines.delay

suspend fun QrScannerViewModel.showSystemError() {
    errorMessage.value = "⚠️ خطای سیستمی. لطفاً مجدداً تلاش کنید."
    delay(4000)
    errorMessage.value = null
}

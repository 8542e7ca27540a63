package com.Lantaren

import android.util.Log

import kotlinx.coroutines.delay

/**
 * Re-enables the report button and ends loading after 5 s.
 */
suspend fun QrScannerViewModel.unlockReportButton() {
    delay(5000)
    isReportButtonLocked.value = false
    isLoading.value = false
    Log.d("QR_APP", "🔓 دکمه ارسال گزارش پس از 5 ثانیه باز شد.")
}

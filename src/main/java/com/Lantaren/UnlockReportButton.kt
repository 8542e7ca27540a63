package com.Lantaren

import android.util.Log

import kotlinx.coroutines.delay

/**
 * Re-enables the report button and ends loading after 5 s, returning Log.d's result.
 */
suspend fun QrScannerViewModel.unlockReportButton(): Int {
    delay(5000)
    isReportButtonLocked.value = false
    isLoading.value = false
    return Log.d("QR_APP", "🔓 دکمه ارسال گزارش پس از 5 ثانیه باز شد.")
}

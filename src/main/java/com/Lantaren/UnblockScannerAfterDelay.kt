/*
 * Clears the view model's scanner-blocked flag once a suspending delay of the given length has
 * passed, then logs the release; the caller supplies the coroutine that runs it.
 */
package com.Lantaren

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Waits for the given duration and then unblocks the scanner.
 */
internal class UnblockScannerAfterDelay(
    private val durationMillis: Long,
    private val model: QrScannerViewModel
) {
    /**
     * If cancelled during the delay, the blocked flag stays set; unblocking happens only after the
     * full duration.
     */
    suspend fun run() {
        delay(durationMillis)
        model.isScannerBlocked.value = false
        Log.d("QR_APP", "🔓 اسکنر پس از ${durationMillis} میلی‌ثانیه از مسدودیت خارج شد.")
    }
}

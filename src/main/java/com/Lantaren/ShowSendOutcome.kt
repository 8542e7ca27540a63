/*
 * Reports the result of resending locally saved scans. If all were sent, it beeps, shows a count
 * message for 6 s, then removes exactly those scans and refreshes the pending count. Otherwise it
 * shows a retry warning for 4 s and refreshes the count without removing any scan.
 */
package com.Lantaren

import android.media.MediaPlayer

import kotlinx.coroutines.delay

import org.json.JSONObject

 suspend fun QrScannerViewModel.showSendOutcome(allSentSuccessfully: Boolean, pendingScans: List<JSONObject>) {
        if (allSentSuccessfully) {
            val beepSound = MediaPlayer.create(context, R.raw.beep).apply {
                setOnCompletionListener { release() }
            }
            beepSound.start()
            successMessage.value = "✅ تمام ${pendingScans.size} داده‌ی ذخیره شده با موفقیت ارسال شدند."
            delay(6000)
            successMessage.value = null
            // Only the sent scans are dropped after the 6 s message; one queued meanwhile stays.
            clearPendingScans(pendingScans)
            updatePendingScanCount()

        } else {
            errorMessage.value = "⚠️ برخی داده‌ها ارسال نشدند. لطفاً دوباره تلاش کنید."
            delay(4000)
            errorMessage.value = null
            updatePendingScanCount()
        }
    }

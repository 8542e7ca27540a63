/*
 * Success callback for traffic submission: plays a beep, shows a success message for three
 * seconds, and records the scanned code and scan time.
 */
package com.Lantaren

import android.media.MediaPlayer
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SubmitTrafficSuccessAction(
    private val viewModel: QrScannerViewModel,
    private val qrData: String
) : () -> Unit {
    override fun invoke() {
        // MediaPlayer.create can return null, so the beep is then skipped; the listener releases
        // the player after one play.
        val beepSound = MediaPlayer.create(viewModel.context, R.raw.beep)
        beepSound?.setOnCompletionListener { it.release() }
        beepSound?.start()

        viewModel.successMessage.value = "✅ گذارش تردد با موفقیت ثبت شد."
        viewModel.viewModelScope.launch {
            delay(3000)
            viewModel.successMessage.value = null
        }

        // The time is wall-clock milliseconds.
        viewModel.lastScannedQr = qrData
        viewModel.lastScanTime = System.currentTimeMillis()
    }
}

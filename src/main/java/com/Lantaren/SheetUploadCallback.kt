/*
 * Handles the OkHttp result of uploading one scan and applies it to the view model on the main
 * thread. On a network failure or a non-success status, the scan is saved locally through
 * saveScanDataLocally and an error message is shown. On success, it beeps, shows a success message
 * that clears after 6 s, and publishes the QR text, box and location to the view model's
 * observable values. Every path stamps lastSuccessfulScanTime.
 */
package com.Lantaren

import android.graphics.Rect
import android.location.Location
import android.media.MediaPlayer

import androidx.lifecycle.viewModelScope

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class SheetUploadCallback(
    private val viewModel: QrScannerViewModel,
    private val qrData: String,
    private val loc: Location,
    private val box: Rect
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp runs this callback on a background thread, so the view model state is changed
        // only inside a main-dispatcher coroutine.
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            viewModel.saveScanDataLocally(qrData, loc, box)
            viewModel.errorMessage.value = "❌ خطا در ارسال: ${e.message}. داده‌ها به صورت محلی ذخیره شدند."
            viewModel.lastSuccessfulScanTime = System.currentTimeMillis()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // Only the status is read, so the body is closed at once to free its connection.
        response.close()
        viewModel.viewModelScope.launch(Dispatchers.Main) {
            if (response.isSuccessful) {
                // MediaPlayer.create can return null, so the safe calls skip the beep in that
                // case; the completion listener releases the player once it finishes.
                val beepSound = MediaPlayer.create(viewModel.context, R.raw.beep)?.apply {
                    setOnCompletionListener { release() }
                }
                beepSound?.start()
                viewModel.successMessage.value = "✅ اطلاعات با موفقیت ثبت شد. QR کد '$qrData' اسکن و ارسال گردید."

                // ✅ حذف پیام پس از ۶ ثانیه
                viewModel.viewModelScope.launch {
                    // The 6 s delay runs in a child coroutine, so the state updates below are not
                    // held up by it.
                    viewModel.lastSuccessfulScanTime = System.currentTimeMillis()
                    delay(6000)
                    // A later success within 6 s sets a new message, and this earlier timer still
                    // clears it.
                    viewModel.successMessage.value = null
                }

                viewModel.qrContent.value = qrData
                viewModel.qrDetected.value = true
                viewModel.qrBox.value = box
                viewModel.location.value = loc

                // These are set only on success, so a failed upload leaves the previous values.
                viewModel.lastScannedQr = qrData
                viewModel.lastScanTime = System.currentTimeMillis()
            } else {
                // A non-2xx status takes the same local-save path as a network failure.
                viewModel.saveScanDataLocally(qrData, loc, box)
                viewModel.lastSuccessfulScanTime = System.currentTimeMillis()
                viewModel.errorMessage.value = "❌ ارسال به سرور ناموفق بود. داده‌ها به صورت محلی ذخیره شدند."
            }
        }
    }
}

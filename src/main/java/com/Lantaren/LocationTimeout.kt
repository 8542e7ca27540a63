/*
 * Waits thirty seconds for a location, then stops location updates and, if the shared flag is
 * still unset, saves the QR scan locally. The cleanup sits in a finally block, so it also runs
 * when the waiting coroutine is cancelled before the delay ends. The BooleanRef is read by
 * reference, so a value written by other code holding the same Ref is seen here.
 */
package com.Lantaren

import android.graphics.Rect
import android.location.Location
import android.util.Log

import com.google.android.gms.location.LocationCallback

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Location timeout handler: waits for a precise location; if none arrives
 * within 30 seconds, saves the scan data locally.
 */
internal class LocationTimeout(
    private val model: QrScannerViewModel,
    private val locationCallback: LocationCallback,
    private val isLocationProcessed: Ref.BooleanRef,
    private val qrData: String,
    private val box: Rect,
    private val locationJob: CompletableJob
) {
    suspend fun run() {
        try {
            delay(30000) // 30 ثانیه
            Log.w("QR_APP", "⏰ تایم‌اوت: موقعیت دقیق دریافت نشد.")
            model.errorMessage.value = "❌ پس از ۲۰ ثانیه، موقعیت دقیقی دریافت نشد. لطفاً در فضای باز باشید."
        } finally {
            // Updates are removed on both the timeout and the cancellation paths.
            model.fusedLocationClient.removeLocationUpdates(locationCallback) // توقف دریافت به‌روزرسانی‌ها
            if (!isLocationProcessed.element) {
                // تنها در صورتی ذخیره کن که داده‌ای ارسال/ذخیره نشده باشد
                Log.w("QR_APP", "⏰ تایم‌اوت: موقعیت دقیق دریافت نشد. داده QR به صورت آفلاین ذخیره می‌شود.")
                // With no last location, the scan is saved with coordinates 0,0 and accuracy 100,
                // so the QR data is not lost.
                val loc = model.lastLocation ?: Location("").apply {
                    latitude = 0.0
                    longitude = 0.0
                    accuracy = 100f
                }
                model.saveScanDataLocally(qrData, loc, box)
                withContext(Dispatchers.Main) {
                    model.errorMessage.value = "❌ پس از ۲۰ ثانیه، موقعیت دقیقی دریافت نشد. داده‌ها به صورت محلی ذخیره شدند." // پیام تایم‌اوت
                }
            }
            // Ends the job once this wait is finished.
            locationJob.cancel()
        }
    }
}

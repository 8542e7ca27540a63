/*
 * Receives fused location updates for one scanned QR code and hands the first fix under 50 m
 * accuracy, with the code and its box, to the view model. The flag sits in a Ref.BooleanRef so the
 * callback and the code that created it read the same value.
 */
package com.Lantaren

import android.graphics.Rect
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CompletableJob
import kotlin.jvm.internal.Ref

class LocationSendCallback(
    private val isLocationProcessed: Ref.BooleanRef,
    private val viewModel: QrScannerViewModel,
    private val qrData: String,
    private val box: Rect,
    private val locationJob: CompletableJob
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        super.onLocationResult(locationResult)
        // lastLocation can be null when the result holds no fix; then nothing happens.
        val loc: Location? = locationResult.lastLocation
        if (loc != null) {
            Log.d("QR_APP", "موقعیت لحظه‌ای دریافت شد: Lat=${loc.latitude}, Lng=${loc.longitude}, Accuracy=${loc.accuracy}")
            // Only the first fix with accuracy under 50 m is processed
            if (!isLocationProcessed.element && loc.accuracy < 50f) {
                // The flag is set before processing so later callbacks are ignored.
                isLocationProcessed.element = true
                viewModel.processQrWithLocation(qrData, loc, box)
                // This cancels the job only; it does not remove this callback from the location
                // client.
                locationJob.cancel()
            } else {
                // Reached for a fix of 50 m or worse (e.g. 80f) and also for any fix after the
                // first was taken.
                Log.w("QR_APP", "دقت GPS هنوز پایین است: ${loc.accuracy} متر — منتظر ماندن...")
            }
        }
    }
}

/*
 * Waits for location fixes and, on the first one accepted, records movement distance through the
 * view model, cancels locationJob and submits a traffic report for the QR data and optional box,
 * with success and failure actions. The shared BooleanRef flag blocks any later submission.
 */
package com.Lantaren

import android.graphics.Rect
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import kotlinx.coroutines.CompletableJob
import kotlin.jvm.internal.Ref

// ✅ LocationCallback مربوط به fetchLocationAndSubmitTraffic.
class LocationUpdateCallback(
    private val isLocationProcessed: Ref.BooleanRef,
    private val viewModel: QrScannerViewModel,
    private val locationJob: CompletableJob,
    private val qrData: String,
    private val box: Rect?
) : LocationCallback() {
    override fun onLocationResult(locationResult: LocationResult) {
        super.onLocationResult(locationResult)
        // Results with no last location are skipped without touching the flag.
        val loc: Location = locationResult.lastLocation ?: return
        Log.d("TRAFFIC_APP", "موقعیت دریافت شد: Lat=${loc.latitude}, Lng=${loc.longitude}, Accuracy=${loc.accuracy}")
        // Only the first reading more accurate than 50 m is submitted.
        if (!isLocationProcessed.element && loc.accuracy < 50f) {
            // The flag is set before submitting, so later callbacks only log.
            isLocationProcessed.element = true
            viewModel.calculateMovementDistance(loc)
            locationJob.cancel()
            viewModel.submitTrafficReport(
                qrData = qrData,
                loc = loc,
                box = box,
                onSuccess = SubmitTrafficSuccessAction(viewModel, qrData),
                onError = SubmitTrafficFailureAction(viewModel)
            )
        } else {
            Log.w("TRAFFIC_APP", "دقت GPS پایین: ${loc.accuracy} متر — منتظر ماندن...")
        }
    }
}

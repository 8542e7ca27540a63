/*
 * Waits 30 seconds for an accurate location during a traffic submission and shows a four-second
 * error if none was processed. Cleanup sits in finally, so cancelling the coroutine early also
 * stops updates.
 */
package com.Lantaren

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationCallback
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

suspend fun QrScannerViewModel.awaitTrafficLocationTimeout(
    isLocationProcessed: Ref.BooleanRef,
    locationCallback: LocationCallback,
    locationJob: CompletableJob
) {
    try {
        delay(30000L)
        // Reached only if the wait was not cancelled first.
        Log.w("TRAFFIC_APP", "⏰ تایم‌اوت: موقعیت دقیق برای تردد دریافت نشد.")
        // A fix may have been processed without this coroutine being cancelled, so the flag is
        // checked.
        if (!isLocationProcessed.element) {
            errorMessage.value = "❌ پس از ۳۰ ثانیه، موقعیت دقیقی دریافت نشد."
            viewModelScope.launch {
                delay(4000); errorMessage.value = null
            }
        }
    } finally {
        // Location updates are stopped whether the timeout completes or is cancelled
        fusedLocationClient.removeLocationUpdates(locationCallback)
        // Calling cancel on a job that is already cancelled has no effect.
        locationJob.cancel()
    }
}

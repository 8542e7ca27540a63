package com.Lantaren

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The permission is checked at runtime in fetchLocationAndSend before updates are requested.
 */
@SuppressLint("MissingPermission")
class QrScannerViewModel : ViewModel() {
    private var lastScannedQr: String? = null
    @SuppressLint("StaticFieldLeak")
    lateinit var context: Context
    lateinit var successMessage: MutableState<String?>
        private set
    lateinit var isLoading: MutableState<Boolean>
        private set
    lateinit var errorMessage: MutableState<String?>
        private set
    private lateinit var locationHistoryForMap: SnapshotStateList<Location>
    private lateinit var locationHistory: MutableList<Location>
    lateinit var isScannerBlocked: MutableState<Boolean>
        private set
    private lateinit var scanCountToday: MutableState<Int>
    private lateinit var lastScanTimeDisplay: MutableState<String?>
    private lateinit var lastMovementDistance: MutableState<Float>
    private lateinit var isOnline: MutableState<Boolean>
    /**
     * Unlike isMovementValid, this does not record loc. Exactly 3.0 m fails here (strictly greater
     * than), but it would not trigger the under-3 m warning there.
     */
    private fun isMovementValidForJson(loc: android.location.Location): Boolean {
        if (locationHistory.isEmpty()) {
            return true
        } else {
            val lastLoc = locationHistory.last()
            val distance = loc.distanceTo(lastLoc)
            return distance > 3.0f
        }
    }

     private var lastScanTime: Long = 0L
    internal lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * API 31+ uses Location.isMock. Older versions read the "mockLocation" extra, and missing
     * extras count as not mocked.
     */
    fun isLocationMocked(location: android.location.Location): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock
        } else {
            val extras = location.extras
            return extras != null && extras.getBoolean("mockLocation", false)
        }
    }

    /**
     * Appends newLoc and keeps only the last 10 fixes. The first fix reports 0 m, so it always
     * logs the warning.
     */
    private fun isMovementValid(newLoc: android.location.Location) {
        if (locationHistory.isEmpty()) {
            locationHistory.add(newLoc)
            lastMovementDistance.value = 0f
        } else {
            val lastLoc = locationHistory.last()
            val distance = newLoc.distanceTo(lastLoc)
            locationHistory.add(newLoc)
            if (locationHistory.size > 10) locationHistory.removeAt(0)
            lastMovementDistance.value = distance
        }
        if (lastMovementDistance.value < 3f) Log.w("QR_APP", "⚠️ هشدار: فقط ${lastMovementDistance.value} متر جابجا شده — کمتر از حد مجاز ۳ متر")
    }

    var lastSuccessfulScanTime: Long = 0

    internal fun processQrWithLocation(qrData: String, loc: android.location.Location, box: Rect) {
        Log.d("QR_APP", "پردازش QR با موقعیت: $qrData")

        val currentTime = System.currentTimeMillis()

        // Zero means no successful scan yet, so the first scan is never throttled.
        if (currentTime - lastSuccessfulScanTime < 10_000 && lastSuccessfulScanTime != 0L) {
            Log.w("QR_APP", "ارسال زودهنگام — فاصله زمانی از آخرین اسکن موفق کمتر از ۱۰ ثانیه است")
            errorMessage.value = "⏳ لطفاً صبر کنید. امکان اسکن مجدد ظرف ۱۰ ثانیه وجود ندارد."
            return
        }

        // Rejects the same code within 5 s, even when the 10 s rule above did not apply.
        if (lastScannedQr == qrData && currentTime - lastScanTime < 5_000) {
            Log.w("QR_APP", "ارسال مکرر از همان QR — فاصله زمانی کمتر از ۵ ثانیه")
            errorMessage.value = "⏳ لطفاً ۵ ثانیه صبر کنید. این QR کد را کمتر از ۵ ثانیه پیش اسکن کردید."
            return
        }

        // Added before the mock and accuracy checks, so rejected fixes still appear on the map.
        // Only the newest 50 are kept.
        locationHistoryForMap.add(loc)
        if (locationHistoryForMap.size > 50) locationHistoryForMap.removeAt(0)
        if (isLocationMocked(loc)) {
            Log.e("QR_APP", "❌ موقعیت جعلی تشخیص داده شد!")
            errorMessage.value = "❌ GPS جعلی! اسکن مجاز نیست."
            return
        }
        // Fixes worse than 50 m are rejected and shown as still improving. The user scans again
        // for a better fix.
        if (loc.accuracy > 50) {
            Log.w("QR_APP", "دقت GPS پایین: ${loc.accuracy} متر")
            errorMessage.value = "⏳ در حال بهبود دقت GPS... (${loc.accuracy.toInt()} متر)"
            return
        }
        calculateMovementDistance(loc)
        // Under 3 m is only a warning and the scan still counts. For example, 2.43 m shows as
        // "2.4".
        if (lastMovementDistance.value < 3f) {
            errorMessage.value = "⚠️ هشدار: شما فقط ${String.format("%.1f", lastMovementDistance.value)} متر حرکت کرده‌اید (حداقل ۳ متر توصیه می‌شود)."
        }

        scanCountToday.value = scanCountToday.value + 1
        val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        lastScanTimeDisplay.value = format.format(Date())

        isOnline.value = checkInternetConnection()
        if (!isOnline.value) {
            Log.w("QR_APP", "🌐 اینترنت قطع است — داده به صورت محلی ذخیره می‌شود.")
            saveScanDataLocally(qrData, loc, box)
            successMessage.value = "✅ داده به دلیل قطع اینترنت به صورت محلی ذخیره شد."
            lastSuccessfulScanTime = currentTime

            // Clears the offline success notice after 3 s.
            viewModelScope.launch {
                delay(3000)
                successMessage.value = null
            }
        } else sendToGoogleSheet(qrData, loc, box)

        lastScannedQr = qrData
        lastScanTime = currentTime

        // Blocks the scanner for 10 s on both the offline and online paths.
        isScannerBlocked.value = true

        viewModelScope.launch {
            delay(10_000)
            isScannerBlocked.value = false
            Log.d("QR_APP", "🔓 اسکنر پس از ۱۰ ثانیه مسدودیت، دوباره فعال شد.")
        }
    }

    private fun fetchLocationAndSend(qrData: String, box: Rect) {
        viewModelScope.launch {
            Log.d("QR_APP", "در حال دریافت موقعیت لحظه‌ای...")
            isLoading.value = true

            // Checked on every request because permission can be revoked while the app is running.
            // Returning here also clears isLoading.
            if (ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
                ) != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                Log.e("QR_APP", "مجوز موقعیت در لحظه اجرا وجود ندارد!")
                errorMessage.value = "❌ مجوز موقعیت لغو شده است. لطفاً دوباره امتحان کنید."
                isLoading.value = false
                return@launch
            }

            try {
                try {
                    // High accuracy with updates every 10 s (no faster than 5 s), batched for at
                    // most 20 s. The 25 s timeout below is longer than this.
                    val locationRequest = LocationRequest.create().apply {
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                        interval = 10000
                        fastestInterval = 5000
                        maxWaitTime = 20000
                    }

                    val locationJob = Job()

                    var isLocationProcessed = false
                    val locationCallback = object : LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            // Updates keep arriving every 5–10 s until removed, so only the first
                            // result is handled.
                            if (isLocationProcessed) return
                            isLocationProcessed = true

                            val loc = locationResult.lastLocation
                            Log.d("QR_APP", "موقعیت لحظه‌ای دریافت شد: ${loc?.latitude}, ${loc?.longitude}")

                            if (locationJob.isActive) {
                                locationJob.complete()
                            }

                            if (loc != null) {
                                processQrWithLocation(qrData, loc, box)
                                fusedLocationClient.removeLocationUpdates(this)
                            } else {
                                errorMessage.value = "❌ هیچ موقعیتی دریافت نشد. لطفاً دوباره امتحان کنید."
                            }
                        }

                        override fun onLocationAvailability(availability: com.google.android.gms.location.LocationAvailability) {
                            if (!availability.isLocationAvailable && !isLocationProcessed) {
                                Log.e("QR_APP", "سرویس موقعیت در دسترس نیست!")

                                // Captured because "this" inside the launched coroutine would not
                                // refer to the callback.
                                val callback = this
                                viewModelScope.launch {
                                    // A 5 s grace period lets a result that arrives soon after
                                    // still be handled first, since it sets isLocationProcessed.
                                    delay(5000)
                                    if (!isLocationProcessed && locationJob.isActive) {
                                        isLocationProcessed = true
                                        locationJob.complete()

                                        errorMessage.value = "❌ سرویس موقعیت در دسترس نیست. لطفاً GPS را بررسی کنید."
                                        fusedLocationClient.removeLocationUpdates(callback)
                                    }
                                }
                            }
                        }
                    }

                    fusedLocationClient.requestLocationUpdates(
                        locationRequest,
                        locationCallback,
                        Looper.getMainLooper()
                    )

                    // The 25 s wait is the overall timeout. It reports an error only if neither
                    // callback has already set isLocationProcessed, so at most one outcome reaches
                    // the user.
                    withContext(locationJob) {
                        delay(25000)

                        if (!isLocationProcessed && locationJob.isActive) {
                            isLocationProcessed = true
                            locationJob.complete()
                            fusedLocationClient.removeLocationUpdates(locationCallback)

                            errorMessage.value = "⏱ زمان دریافت موقعیت تمام شد. لطفاً دوباره امتحان کنید."
                        }
                    }

                } catch (e: Exception) {
                    // Cancellation is only logged and never shown as an error message.
                    if (e !is CancellationException) {
                        Log.e("QR_APP", "خطا در دریافت موقعیت", e)
                        errorMessage.value = "❌ خطا در دریافت موقعیت: ${e.message}"
                    } else {
                        Log.d("QR_APP", "عملیات دریافت موقعیت به صورت عمدی لغو شد.")
                    }
                }
            } finally {
                // Runs on every exit after the permission check, so the spinner is never left on.
                isLoading.value = false
                Log.d("QR_APP", "پایان عملیات دریافت موقعیت")
            }
        }
    }
}

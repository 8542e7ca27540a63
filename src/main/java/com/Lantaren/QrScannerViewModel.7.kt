package com.Lantaren

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class QrScannerViewModel : ViewModel() {
    // --- متغیرهای خصوصی ---
    private var lastScanTime: Long = 0L  // زمان آخرین اسکن برای محاسبه مدت توقف
    private lateinit var networkMutex: Mutex // حفاظت از همزمانی شبکه
    private val locationHistory = mutableListOf<Location>()

    private lateinit var fusedLocationClient: FusedLocationProviderClient // کلاینت لوکیشن Google Play
    private lateinit var context: Context // Context برنامه برای دسترسی به دستگاه
    private lateinit var appQrReportUrl: String

    private lateinit var isLoading: MutableState<Boolean> // وضعیت بارگذاری
    private lateinit var location: MutableState<Location?>
    private lateinit var lastMovementDistance: MutableState<Float> // فاصله بین ۲ نقطه (متر)

    private fun fetchLocationAndSubmitTraffic(qrData: String, box: Rect) {
        viewModelScope.launch {
            android.util.Log.d("TRAFFIC_APP", "در حال دریافت موقعیت لحظه\u200cای برای ثبت تردد...")
            isLoading.value = true
            
            val hasLocationPermission = ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

            // Permission is checked again here because it can be revoked after it was first
            // granted.
            if (!hasLocationPermission) {
                android.util.Log.e("TRAFFIC_APP", "مجوز موقعیت در لحظه اجرا وجود ندارد!")
                getErrorMessage().value = "❌ مجوز موقعیت لغو شده است. لطفاً دوباره امتحان کنید."
                isLoading.value = false
                return@launch
            }
            
            try {
                // درخواست موقعیت لحظه‌ای برای ثبت تردد
                val locationRequest = LocationRequest.create().apply {
                    priority = Priority.PRIORITY_HIGH_ACCURACY
                    // Updates come every 10 s, and every 5 s at most. With maxWaitTime at 20 s,
                    // fixes can arrive batched, and only the batch's lastLocation is used.
                    interval = 10000
                    fastestInterval = 5000
                    maxWaitTime = 20000
                }

                val locationJob = Job()
                var isLocationProcessed = false
                val locationCallback = object : LocationCallback() {
                    override fun onLocationResult(locationResultObj: LocationResult) {
                        // The flag keeps the report to a single send. A batch with no lastLocation
                        // returns before setting it, so a later update can still be used.
                        if (!isLocationProcessed) {
                            val liveLocation = locationResultObj.lastLocation ?: return
                            isLocationProcessed = true
                            android.util.Log.d("TRAFFIC_APP", "موقعیت لحظه‌ای دریافت شد برای تردد: ${liveLocation}")
                            fusedLocationClient.removeLocationUpdates(this)
                            sendToGoogleSheet(qrData, liveLocation, box)
                            // Cancelling locationJob ends the 30 s wait below early. The resulting
                            // CancellationException is the one the catch block skips.
                            locationJob.cancel()
                        }
                    }
                }

                // Results arrive on the main looper, the same thread as viewModelScope, so
                // isLocationProcessed is read and written without a lock.
                fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper()
                )

                // انتظار برای دریافت موقعیت تا پایان مهلت
                withContext(locationJob) {
                    // This is the overall timeout. If no fix arrives within 30 s, updates stop and
                    // nothing is sent, with no error shown.
                    delay(30000)
                    if (!isLocationProcessed) {
                        isLocationProcessed = true
                        fusedLocationClient.removeLocationUpdates(locationCallback)
                        locationJob.cancel()
                    }
                }

            } catch (e: Exception) {
                // لغو کار انتظار پس از دریافت موقعیت خطا محسوب نمی‌شود
                if (e !is CancellationException) {
                    android.util.Log.e("TRAFFIC_APP", "خطا در دریافت موقعیت برای تردد", e)
                    getErrorMessage().value = "❌ خطا در دریافت موقعیت: ${e.message}"
                    // The message clears after 3 s in a separate coroutine, so the finally block
                    // does not wait for it.
                    viewModelScope.launch {
                        delay(3000)
                        getErrorMessage().value = ""
                    }
                }
            } finally {
                // This runs on every path, including the timeout. The upload runs in its own
                // coroutine, so loading clears before any server response.
                isLoading.value = false
                android.util.Log.d("TRAFFIC_APP", "پایان عملیات دریافت موقعیت برای تردد")
            }
        }
    }

    private fun sendToGoogleSheet(qrData: String, loc: Location, box: Rect) {
        viewModelScope.launch(Dispatchers.IO) {
            // The lock covers building and enqueuing only. enqueue returns at once, so HTTP calls
            // themselves can still overlap.
            networkMutex.withLock {
                // A new client is built for each report, with 10 s connect, 20 s read and 15 s
                // write timeouts.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
                    .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
                    .writeTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                // The time is at one-second resolution plus a random number from 0 to 999999. Two
                // scans in the same second differ only by that suffix.
                val reportId = "qr_${java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US).format(java.util.Date())}_${(0..999999).random()}"

                val json = JSONObject().apply {
                    put("report_type", "qr_scan")
                    put("report_id", reportId)
                    // Locale.US keeps the digits ASCII whatever the device locale is.
                    put("timestamp", java.text.SimpleDateFormat("M/d/yyyy HH:mm:ss", java.util.Locale.US).format(java.util.Date()))
                    put("guard_id", getGuardId().value ?: "بدون شناسه")
                    put("guard_name", getGuardName().value ?: "نامشخص")
                    put("qr_content", qrData)
                    put("latitude", loc.latitude)
                    put("longitude", loc.longitude)
                    put("accuracy", loc.accuracy)
                    // These flags are sent as the strings "TRUE"/"FALSE", not as JSON booleans.
                    put("movement_detected", if (isMovementValidForJson(loc)) "TRUE" else "FALSE")
                    put("is_mock", if (isLocationMocked(loc)) "TRUE" else "FALSE")
                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    put("box_info", "L:${box.left},T:${box.top},R:${box.right},B:${box.bottom}")
                    put("speed_mps", loc.speed)  // سرعت حرکت لحظه‌ای (متر/ثانیه)
                    put("bearing_deg", loc.bearing)  // جهت حرکت (درجه)
                    put("cardinal_direction", getCardinalDirection(loc.bearing))  // جهت جغرافیایی
                    put("persian_datetime", getCurrentPersianDate())  // تاریخ و زمان به‌صورت شمسی
                    put("persian_day_name", getPersianDayName(saman.zamani.persiandate.PersianDate()))  // نام روز هفته فارسی
                    put("battery_level", getBatteryLevel(context))  // سطح باتری گوشی
                    put("network_type", getNetworkType(context))  // نوع اتصال شبکه
                    put("qr_id", extractQrId(qrData))  // شناسه QR Code
                    put("distance_from_last_scan_m", getLastMovementDistance().value)  // فاصله از اسکن قبلی (متر)
                    // While lastScanTime is still 0, this is the whole epoch time in seconds.
                    put("dwell_time_sec", calculateDwellTime())  // مدت توقف قبل از اسکن (ثانیه)
                    put("username", getUsername().value ?: "نامشخص")  // نام کاربر ورود‌یافته
                    put("role", getUserRole().value ?: "نامشخص")  // نقش کاربر
                    put("shift", getSelectedShift().value ?: "نامشخص")  // شیفت فعال
                    put("app_version", "")
                    put("device_model", Build.MODEL)
                }

                val requestBody = json.toString()
                    .toRequestBody("application/json; charset=utf-8".toMediaType())

                val request = Request.Builder()
                    .url(appQrReportUrl)
                    .post(requestBody)
                    .addHeader("X-App-Key", "YOUR_APP_KEY")
                    .addHeader("X-App-Version",  "")
                    .build()

                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Log.e("QR_APP", "QR report request failed", e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // use closes the response body after logging.
                        response.use {
                            Log.d("QR_APP", "QR report response: ${it.code}")
                        }
                    }
                })
            }
        }
    }
    // بررسی اتصال اینترنت فعال
    private fun checkInternetConnection(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net)
        // This is true only when the active network advertises internet capability. The connection
        // is not actually tested.
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    // استخراج شناسه QR Code از بخشی از محتوا که با ID: شروع می‌شود
    private fun extractQrId(qrContent: String): String {
        // Parts are split on commas and the first one starting with "ID:" wins. For example,
        // "NAME:A,ID:17,X:2" gives "17", "ID:" alone gives "", and no such part gives "UNKNOWN".
        return qrContent.split(",")
            .firstOrNull { it.startsWith("ID:") }
            ?.substringAfter("ID:") ?: "UNKNOWN"
    }

    // محاسبه مدت توقف قبل از اسکن فعلی (ثانیه)
    private fun calculateDwellTime(): Long {
        val currentTime = System.currentTimeMillis()
        // Integer division truncates, so 2999 ms gives 2 s.
        val dwellTime = (currentTime - lastScanTime) / 1000  // تبدیل میلی‌ثانیه به ثانیه
        return dwellTime
    }

    // محاسبه فاصله بین دو نقطه لوکیشن (متر)
    private fun calculateMovementDistance(newLoc: Location) {
        var distance = 0f
        // The first location has nothing to compare against, so its distance stays 0.
        if (locationHistory.isEmpty()) {
            locationHistory.add(newLoc)
        } else {
            val lastLoc = locationHistory.last()
            distance = newLoc.distanceTo(lastLoc)  // فاصله بین دو نقطه
            locationHistory.add(newLoc)
            // حفظ فقط ۱۰ نقطه آخر
            if (locationHistory.size > 10) {
                locationHistory.removeAt(0)
            }
        }
        lastMovementDistance.value = distance

        // هشدار در صورت حرکت کمتر از حداقل مجاز
        if (distance < 3f) {
            Log.w("QR_APP", "⚠️ هشدار: فقط $distance متر جابجا شده — کمتر از حد مجاز ۳ متر")
        }
    }
}

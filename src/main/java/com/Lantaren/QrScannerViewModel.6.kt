package com.Lantaren

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Rect
import android.location.Location
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

class QrScannerViewModel(private val context: Context) : ViewModel() {

    val immediateFeedbackMessage: MutableState<String?> = mutableStateOf(null)

    // داده‌های وضعیت کاربر
    val guardId: MutableState<String?> = mutableStateOf(null)
    val guardName: MutableState<String?> = mutableStateOf(null)

    internal var lastScanTime: Long = 0
    private var lastQrDetectionTime: Long = 0
    private val debounceDelayMillis: Long = 1500L

    // نگهداری آخرین QR اسکن‌شده
    private var lastScannedQr: String? = null
    private val qrContent: MutableState<String?> = mutableStateOf(null)
    private val errorMessage: MutableState<String?> = mutableStateOf(null)
    private val isScanning: MutableState<Boolean> = mutableStateOf(true)
    private val qrDetected: MutableState<Boolean> = mutableStateOf(false)
    private val qrBox: MutableState<Rect?> = mutableStateOf(null)
    internal val requestLocationPermission = mutableStateOf(false)

    val location: MutableState<Location?> = mutableStateOf(null)

    private fun saveScanDataLocally(qrData: String, loc: Location, box: Rect) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. ساختن شناسه منحصر به فرد

                val reportId = "qr_" + SimpleDateFormat(
                    "yyyyMMddHHmmss",
                    Locale.US
                ).format(Date()) + "_" + (0..999999).random()

                val json = JSONObject().apply {

                    // Locale.US keeps the month, day and year fields in a fixed form whatever the
                    // device locale is. Single-letter M and d are not zero-padded.
                    val dateFormat = SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.US)
                    put("timestamp", dateFormat.format(Date()))

                    // These placeholders are written when setGuardInfo has not been called.
                    put("guard_id", guardId.value ?: "بدون شناسه")
                    put("guard_name", guardName.value ?: "نامشخص")
                    put("qr_content", qrData)
                    put("latitude", loc.latitude)
                    put("longitude", loc.longitude)
                    put("accuracy", loc.accuracy)

                    // These flags are stored as the strings "TRUE" or "FALSE", not as JSON
                    // booleans.
                    put("movement_detected", if (isMovementValidForJson(loc)) "TRUE" else "FALSE")

                    put("is_mock", if (isLocationMocked(loc)) "TRUE" else "FALSE")
                    put(
                        "device_id", Settings.Secure.getString(
                            context.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                    )
                    put(
                        "box_info", "L:${box.left},T:${box.top},R:${box.right},B:${box.bottom}"
                    )
                    put("speed_mps", loc.speed)
                    put("bearing_deg", loc.bearing)
                    put("cardinal_direction", getCardinalDirection(loc.bearing))

                    // تاریخ‌های شمسی و نام روز هفته


                    put("persian_datetime", getCurrentPersianDate())
                    val persianDate = PersianDate()
                    put("persian_day_name", getPersianDayName(persianDate))

                    // اطلاعات سیستم و شبکه

                    put("battery_level", getBatteryLevel(context))
                    put("network_type", getNetworkType(context))

                    put("qr_id", extractQrId(qrData))
                    put("distance_from_last_scan_m", lastMovementDistance.value.toFloat())
                    put("dwell_time_sec", calculateDwellTime())
                    put("username", username.value ?: "نامشخص")
                    put("role", userRole.value ?: "نامشخص")
                    put("sheetName", "guard")


                    put("report_id", reportId)
                }
                // سپس آن را به لیست موجود اضافه کنید
                val sharedPrefs2 =
                    context.getSharedPreferences("OfflineScans", Context.MODE_PRIVATE)
                // The whole queue is stored as one JSON array string, and each save rewrites it in
                // full. If nothing is stored yet, the "[]" default starts an empty list. A stored
                // value that fails to parse throws here, and the new scan is then only logged as
                // an error and not saved.
                val scanListJson = sharedPrefs2.getString("scan_list", "[]")
                val scanList = JSONArray(scanListJson)
                scanList.put(json)
                sharedPrefs2.edit {
                    putString("scan_list", scanList.toString())
                }

                Log.d(
                    "QR_APP",
                    "✅ داده اسکن جدید (با report_id: $reportId) به صورت محلی ذخیره شد."
                )
            } catch (e: Exception) {
                Log.e("QR_APP", "❌ خطا در ذخیره‌سازی محلی داده اسکن", e)
            }
        }
    }

    /**
     * A read or parse failure returns an empty list, which looks the same as an empty queue. This
     * runs on the caller's thread.
     */
    fun getPendingScans(): List<JSONObject> {
        return try {
            val sharedPrefs =
                context.getSharedPreferences("OfflineScans", Context.MODE_PRIVATE)
            val scanListJson = sharedPrefs.getString("scan_list", "[]")
            val scanList = JSONArray(scanListJson)
            (0 until scanList.length()).map { scanList.getJSONObject(it) }
        } catch (e: Exception) {
            Log.e("QR_APP", "❌ خطا در خواندن داده‌های محلی", e)
            emptyList()
        }
    }


    private fun clearPendingScans() {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sharedPrefs =
                    context.getSharedPreferences("OfflineScans", Context.MODE_PRIVATE)
                sharedPrefs.edit {
                    // Writing "[]" matches the read default, so a cleared queue and a
                    // never-written one parse the same way.
                    putString("scan_list", "[]")
                }
                Log.d("QR_APP", "🗑️ لیست داده‌های محلی پاک شد.")
                updatePendingScanCount()
            } catch (e: Exception) {
                Log.e("QR_APP", "❌ خطا در پاک‌سازی داده‌های محلی", e)
            }
        }
    }

    fun submitTrafficReport(
        qrData: String,
        loc: Location,
        box: Rect,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            submitTrafficReportRequest(qrData, loc, this@QrScannerViewModel, onError, onSuccess)
        }
    }


    /**
     * Resetting lastQrDetectionTime to 0 lets the first detection after a restart through the
     * debounce. lastScannedQr is left as is, so the 5 s duplicate guard still applies across
     * restarts.
     */
    fun startScanning() {
        Log.d("QR_APP", "شروع اسکن QR")
        isScanning.value = true
        qrContent.value = null
        qrDetected.value = false
        qrBox.value = null
        errorMessage.value = null
        lastQrDetectionTime = 0
    }

    fun stopScanning() {
        Log.d("QR_APP", "توقف اسکن QR")
        isScanning.value = false
    }

    fun setGuardInfo(id: String, name: String) {
        guardId.value = id
        guardName.value = name
        Log.d("QrScannerViewModel", "✅ Guard info set: ID=$id, Name=$name")
    }

    fun checkLocationPermissionAndFetch(qrData: String, box: Rect) {
        Log.d("QR_APP", "بررسی مجوز و اعتبار QR: $qrData")

        // جلوگیری از اسکن‌های سریع پشت‌سرهم
        val currentTime = System.currentTimeMillis()
        // The debounce timestamp is updated before the duplicate and permission checks, so even a
        // rejected detection starts a new 1500 ms window. A QR held in front of the camera is
        // therefore handled at most once per 1.5 s.
        if (currentTime - lastQrDetectionTime < debounceDelayMillis) return
        lastQrDetectionTime = currentTime

        // جلوگیری از اسکن تکراری همین QR در یک بازه زمانی کوتاه
        if (lastScannedQr == qrData && currentTime - lastScanTime < 5000L) {
            Log.d("QR_APP", "QR تکراری در بازه زمانی کوتاه — نادیده گرفته شد")
            errorMessage.value = "⏳ همین QR را کمتر از ۵ ثانیه پیش اسکن کردید."
            return
        }

        // Without permission the scan is dropped and the UI is asked to request it, so the QR has
        // to be scanned again after the permission is granted.
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("QR_APP", "مجوز موقعیت داده نشده — درخواست از UI")
            requestLocationPermission.value = true
            return
        }

        Log.d("QR_APP", "مجوز موقعیت تأیید شد — شروع دریافت موقعیت")
        fetchLocationAndSend(qrData, box)
    }


    // نمایش فوری پیام موقت وقتی QR خوانده شد

    fun showImmediateQrFeedback(qrContent: String) {
        immediateFeedbackMessage.value =
            "✅ QR کد '$qrContent' خوانده شد! منتظر تأیید موقعیت..."
        // Each call starts its own 2 s timer. When it ends, it clears whatever message is showing
        // at that moment.
        viewModelScope
            .launch {
                delay(2000)
                immediateFeedbackMessage.value = null
            }
    }

    // بررسی مجوز موقعیت و اعتبار QR برای ترددFlow

    fun checkLocationPermissionAndFetchForTraffic(qrData: String, box: Rect) {
        Log.d("TRAFFIC_APP", "بررسی مجوز و اعتبار QR برای تردد: $qrData")

        val currentTime = System.currentTimeMillis()
        // This flow shares lastQrDetectionTime with checkLocationPermissionAndFetch, so a
        // detection in either flow debounces the other. Duplicates are reported through
        // immediateFeedbackMessage instead of errorMessage.
        if (currentTime - lastQrDetectionTime < debounceDelayMillis) return
        lastQrDetectionTime = currentTime

        if (lastScannedQr == qrData && currentTime - lastScanTime < 5000L) {
            Log.d("TRAFFIC_APP", "QR تکراری در بازه کوتاه — نادیده گرفته شد")
            immediateFeedbackMessage.value = "⏳ همین QR را کمتر از ۵ ثانیه پیش اسکن کردید."
            return
        }

        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w("TRAFFIC_APP", "مجوز موقعیت داده نشده — درخواست از UI")
            requestLocationPermission.value = true
            return
        }

        Log.d("TRAFFIC_APP", "مجوز موقعیت تأیید شد — شروع دریافت موقعیت")
        fetchLocationAndSubmitTraffic(qrData, box)
    }

    // بررسی اگر GPS روشن هست

    fun isGpsEnabled(context: Context): Boolean {
        return try {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            // This returns true if either the GPS or the network provider is on. Any exception is
            // treated as disabled.
            locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
                android.location.LocationManager.NETWORK_PROVIDER
            )
        } catch (e: Exception) {
            Log.e("QR_APP", "خطا در چک کردن وضعیت GPS", e)
            false
        }
    }
}

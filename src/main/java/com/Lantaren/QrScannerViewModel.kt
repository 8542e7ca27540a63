/*
 * Holds the state of the guard app's scanning and reporting screens as Compose state, and runs
 * their background work on viewModelScope: QR scans, incident, service and well reports, login,
 * the user list and a weekly version check. A QR detection first passes
 * checkLocationPermissionAndFetch, which applies a debounce, a same-QR check and a permission
 * check. fetchLocationAndSend then asks the fused location client for updates and hands the first
 * fix to processQrWithLocation. That method applies its time, mock and accuracy gates, measures
 * movement, and then posts the scan with sendToGoogleSheet or, when offline, appends it to the
 * OfflineScans queue that sendPendingScans replays later. The report, login and user-list methods
 * do their blocking HTTP on Dispatchers.IO and call back on Dispatchers.Main. The user profile,
 * the version check time and the offline queue live in three separate SharedPreferences files.
 */
package com.Lantaren

import android.annotation.SuppressLint
import android.Manifest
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
import android.widget.Toast
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate

/**
 * The lint suppression covers the fused location calls below. The code checks ACCESS_FINE_LOCATION
 * itself at runtime, in both check methods and again in both fetch methods, before it requests
 * updates.
 */
@SuppressLint("MissingPermission")
class QrScannerViewModel(
    val context: Context
) : ViewModel() {
    /**
     * The repository is built from the same context this ViewModel holds. savedUsername and
     * savedPassword are its flows passed through directly, and the save and clear methods below
     * only launch its suspend calls on viewModelScope.
     */
    private val userPreferencesRepository: UserPreferencesRepository =
        UserPreferencesRepository(context)
    val savedUsername: Flow<String> = userPreferencesRepository.savedUsername
    val savedPassword: Flow<String> = userPreferencesRepository.savedPassword

    /**
     * processQrWithLocation sets this when a scan is queued offline, and a coroutine resets it to
     * null 3000 ms later.
     */
    val successMessage = mutableStateOf<String?>(null)

    // ایجاد Mutable State برای مدیریت نقش کاربر
    val userRole = mutableStateOf<String?>(null)
    /**
     * userRole is read by createIncidentReport, submitWellReport, submitServiceReport,
     * saveScanDataLocally and sendToGoogleSheet. Each falls back to a fixed text while the role is
     * still null.
     */
    fun setUserRole(role: String) {
        userRole.value = role // تنظیم نقش کاربر در MutableState
    }
    /**
     * Fire-and-forget: the caller gets no completion signal, and the write is cancelled with
     * viewModelScope if the ViewModel is cleared before the repository finishes.
     */
    fun saveLoginCredentials(username: String, password: String) {
        viewModelScope.launch {
            userPreferencesRepository.saveLoginCredentials(username, password)
        }
    }
    /**
     * This clears only through the repository. The profile stored in the UserCredentials
     * preferences file is handled separately by clearSavedUserCredentials.
     */
    fun clearLoginCredentials() {
        viewModelScope.launch {
            userPreferencesRepository.clearLoginCredentials()
        }
    }


    /** محتوای کد QR خوانده شده را نگهداری و مدیریت می کند. */
    val qrContent = mutableStateOf<String?>(null)

    /** آخرین موقعیت مکانی کاربر را برای نمایش و ارسال گزارش ذخیره می کند. */
    val location = mutableStateOf<Location?>(null)

    /** مشخص می کند آیا یک فرآیند (مانند ارسال گزارش) در حال بارگذاری است یا خیر. */
    val isLoading = mutableStateOf(false)

    /** پیام های خطا یا راهنما برای نمایش در رابط کاربری را مدیریت می کند. */
    val errorMessage = mutableStateOf<String?>(null)

    /** وضعیت فعالیت اسکن کنندة QR را مدیریت می کند. */
    val isScanning = mutableStateOf(false)

    /**  وضعیت شناسایی کد QR را مدیریت می کند. */
    val qrDetected = mutableStateOf(false)

    /** مختصات کادر احاطه کنندة کد QR شناسایی شده روی تصویر را نگهداری می کند. */
    val qrBox = mutableStateOf<Rect?>(null)

    /** پرچم درخواست مجوز دسترسی به موقعیت مکانی. */
    val requestLocationPermission = mutableStateOf(false)

    /** وضعیت روشن بودن GPS دستگاه را نگهداری می کند. */
    val isGpsOn = mutableStateOf(true)

    /** وضعیت اتصال به اینترنت را نگهداری می کند. */
    val isInternetConnected = mutableStateOf(true)

    /** شیفت انتخاب شده توسط کاربر را نگهداری می کند. */
    val selectedShift = mutableStateOf<String?>(null)

    /** نوع رویداد انتخاب شده را نگهداری می کند. */
    val selectedIncidentType = mutableStateOf<String?>(null)

    /** توضیحات وارد شده توسط کاربر برای رویداد را نگهداری می کند. */
    val incidentDescription = mutableStateOf("")


    /** پیام پس از اسکن QR برای نمایش به کاربر */
    val immediateFeedbackMessage = mutableStateOf<String?>(null)

    /** مختصات خام تاریخچة حرکت کاربر، برای نمایش روی نقشه */
    val locationHistoryForMap = mutableStateListOf<Location>()

    /** وضعیت مسدود بودن اسکنر */
    val isScannerBlocked = mutableStateOf(false)

    /** وضعیت قفل بودن دکمه گزارش رویداد */
    val isReportButtonLocked = mutableStateOf(false)

    /** شمارنده تعداد اسکن های ثبت شده در امروز */
    val scanCountToday = mutableStateOf(0)

    /** زمان آخرین اسکن برای نمایش */
    val lastScanTimeDisplay = mutableStateOf("")

    /** میزان جابجایی نگهبان از آخرین موقعیت */
    val lastMovementDistance = mutableStateOf(0f)

    /** پرچم برای مشخص کردن وضعیت online بودن */
    val isOnline = mutableStateOf(true)

    /** پرچم نمایش Dialog به‌روزرسانی اجباری اپلیکیشن */
    val showForceUpdateDialog = mutableStateOf(false)
    /**
     * The mutable holders are internal and exposed to the screens only as read-only State; only
     * this ViewModel and its ShowForceUpdateDialog helper change the update message and link.
     */
    internal val _updateMessage = mutableStateOf("")
    val updateMessage: State<String> = _updateMessage
    internal val _updateDownloadUrl = mutableStateOf("")
    val updateDownloadUrl: State<String> = _updateDownloadUrl


    // اطلاعات کاربر فعلی
    val username = mutableStateOf<String?>(null)
    /**
     * username, guardId and guardName feed every report payload built here. While they are null
     * the payloads carry fixed fallback texts instead of failing, so a report sent before
     * setGuardInfo still goes out, just unattributed.
     */
    val guardId = mutableStateOf<String?>(null)
    val guardName = mutableStateOf<String?>(null)

    /**
     * Mirrors the size of the OfflineScans queue. In this class it is refreshed at construction
     * and after clearPendingScans; saveScanDataLocally does not refresh it, so a newly queued scan
     * is not counted until the next refresh.
     */
    val pendingScanCount = mutableStateOf(0)

    /**
     * The queue is read on Dispatchers.IO because getPendingScans reads SharedPreferences and
     * parses JSON on the calling thread. The count is then written on Main, since it is Compose
     * state. A corrupt queue shows as 0, because getPendingScans returns an empty list on any
     * failure.
     */
    internal fun updatePendingScanCount() {
        viewModelScope.launch(Dispatchers.IO) {
            val count = getPendingScans().size
            withContext(Dispatchers.Main) {
                pendingScanCount.value = count
                Log.d("SYNC_COUNT", "📊 تعداد اسکن‌های در صف ارسال: $count")
            }
        }
    }

    /**
     * This is a shared debounce clock for both check methods, so a detection in the normal flow
     * also blocks a traffic detection within 2000 ms, and the reverse. startScanning resets it to
     * 0, so the first detection after a restart always passes the debounce.
     */
    private var lastQrDetectionTime: Long = 0


    /**
     * Only blockScannerForDuration uses this job. processQrWithLocation sets isScannerBlocked with
     * its own 10 s coroutine that this job does not track, so either timer can clear the flag when
     * it ends.
     */
    private var scannerUnblockJob: Job? = null

    /**
     * Each call replaces the running timer, so the flag clears when the latest block ends. The
     * timer is cancelled with viewModelScope, which can leave the flag true when the ViewModel is
     * cleared first.
     */
    fun blockScannerForDuration(durationMillis: Long) {
        isScannerBlocked.value = true
        scannerUnblockJob?.cancel()
        scannerUnblockJob = viewModelScope.launch {
            delay(durationMillis)
            isScannerBlocked.value = false
        }
    }

    private var lastDebounceLogTime = 0L


    // Last scanned QR value and its time
    var lastScannedQr: String? = null
    /**
     * lastScannedQr and lastScanTime are set together, only when processQrWithLocation accepts a
     * scan. Both check methods and processQrWithLocation read them for the 5 s same-QR rule, and
     * calculateDwellTime measures from lastScanTime. Because lastScanTime starts at 0, the first
     * scan's dwell time equals the seconds since the epoch.
     */
    var lastScanTime: Long = 0L


    //  تابع کمکی برای دریافت اطلاعات کاربر
    fun getCurrentUser(): User? {
        // Reads synchronously from SharedPreferences on the caller's thread. It returns null when
        // the username or role is missing or empty, or when the read throws. A non-null User
        // always carries an empty password.
        return getSavedUserCredentials()
    }


    /**
     * | ساخت گزارش رویداد با اطلاعات نگهبان، موقعیت مکانی و دستگاه
     */
    fun createIncidentReport(
        incidentTypes: List<String>,
        description: String,
        shift: String,
        deliveryStatus: String? = null
    ): IncidentReport {
        // A new formatter is built per call, so there is no shared SimpleDateFormat across
        // threads. Locale.US keeps the digits ASCII, while the time zone is the device default.
        // The pattern gives an unpadded month and day and 24-hour time with seconds.
        val incidentTime: String = SimpleDateFormat(
            "M/d/yyyy HH:mm:ss", Locale.US
        ).format(Date())
        val guardId = guardId.value ?: "بدون شناسه"
        val guardName = guardName.value ?: "نامشخص"
        val username = username.value ?: "نامشخص"
        val role = userRole.value ?: "نقش نامشخص"
        // Without a fix, latitude, longitude and accuracy fall back to 0.0, 0.0 and 0. A report
        // built before any location arrives therefore carries coordinates 0,0 rather than failing.
        val latitude = location.value?.latitude ?: 0.0
        val longitude = location.value?.longitude ?: 0.0
        val accuracy = location.value?.accuracy ?: 0f
        // On Android 8 and later, ANDROID_ID is scoped to the app signing key and the device user.
        // The same phone can therefore report different ids for builds signed differently.
        val deviceId: String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val battery = getBatteryLevel(context)
        val networkType = getNetworkType(context)
        val persianDate = getCurrentPersianDate()
        val persianDay = getPersianDayName(PersianDate())
        return IncidentReport(
            incidentTypes = incidentTypes,
            description = description,
            incidentTime = incidentTime,
            guardId = guardId,
            guardName = guardName,
            username = username,
            role = role,
            latitude = latitude,
            longitude = longitude,
            accuracy = accuracy,
            deviceId = deviceId,
            batteryLevel = battery,
            networkType = networkType,
            persianDate = persianDate,
            persianDayName = persianDay,
            shift = shift,
            resultDeliverer = deliveryStatus,
        )
    }


    // ------------------------------|بخش دریافت لوکیشن با GPS |--------------------------------------------
    internal val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    internal var lastLocation: Location? = null
    /**
     * This is the reference trail for movement distance: calculateMovementDistance appends to it
     * and caps it at 10 entries, and isMovementValidForJson compares against its last entry.
     * Unlike locationHistoryForMap, it is a plain list and not Compose state.
     */
    private val locationHistory = mutableListOf<Location>()

    /**
     * processQrWithLocation sets this only on its offline branch and reads it for the 10 s gap.
     * The value 0 means no scan yet and turns that gap off.
     */
    var lastSuccessfulScanTime = 0L
    /**
     * This 2000 ms window is used only by the two check methods, against lastQrDetectionTime.
     */
    private val debounceDelayMillis = 2000L

    /**
     * Kotlin runs init blocks and property initializers in declaration order. This block therefore
     * runs before _downloadUrl, the URL fields and networkMutex below are set.
     * updatePendingScanCount reads none of them, only context, so that order is harmless here.
     */
    init {
        Log.d("LOGIN_DEBUG", "🧩 QrScannerViewModel: ViewModel با موفقیت مقداردهی اولیه شد.")
        updatePendingScanCount()
    }

    private val _downloadUrl = mutableStateOf("")
    val downloadUrl: State<String> = _downloadUrl

    // آدرس‌های API سرور
    internal val mobileApiBaseUrl = BuildConfig.MOBILE_API_BASE_URL
    internal val appTrafficUrl = mobileApiBaseUrl + "app_traffic_reports.php"
    private val appAuthUrl = mobileApiBaseUrl + "app_auth.php"
    private val appQrReportUrl = mobileApiBaseUrl + "guard_scan_submit.php"
    private val appIncidentUrl = mobileApiBaseUrl + "app_incidents.php"
    private val appServiceUrl = mobileApiBaseUrl + "app_services.php"
    private val appCheckUrl = mobileApiBaseUrl + "app_check"
    private val appWellReportUrl = mobileApiBaseUrl + "app_well_reports.php"

    /**
     * Only sendToGoogleSheet takes this lock, and only while it builds the request and enqueues
     * it. OkHttp's enqueue returns at once and runs the call on its own threads, so uploads
     * themselves are not serialized by the lock.
     */
    private val networkMutex = Mutex()

    /**
     * Builds one JSON well report and posts it synchronously on Dispatchers.IO. Every path,
     * including offline, a non-2xx status and a thrown exception, calls onError or onSuccess and
     * then onComplete, all on the main thread. Callers can therefore end a loading state in
     * onComplete alone.
     */
    fun submitWellReport(
        well1Status: String,
        well2Status: String,
        waterLevel: Int,
        well1Desc: String,
        well2Desc: String,
        well1On: String,
        well1Off: String,
        well2On: String,
        well2Off: String,
        shift: String,
        generalDesc: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onComplete: () -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // **چک کردن اتصال اینترنت**
                if (!checkInternetConnection()) {
                    withContext(Dispatchers.Main) {
                        onError("اتصال اینترنت برقرار نیست")
                        onComplete()
                    }
                    return@launch
                }

                // The id combines the time to the second with a random number in 0..999999. Two
                // reports made in the same second collide only if their random parts match, a one
                // in a million chance.
                val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
                val uniqueId = "well_${timeStamp}_${(0..999999).random()}"

                val jsonObject = JSONObject().apply {
                    put("report_type", "well_report")
                    put("report_id", uniqueId)
                    put("well1_status", well1Status)
                    put("well2_status", well2Status)
                    put("water_level_percent", waterLevel)
                    put("well1_description", well1Desc)
                    put("well2_description", well2Desc)
                    // An empty time string is sent as JSON null instead of an empty value. ifEmpty
                    // yields Any here, which JSONObject.put accepts.
                    put("well1_on_time", well1On.ifEmpty { JSONObject.NULL })
                    put("well1_off_time", well1Off.ifEmpty { JSONObject.NULL })
                    put("well2_on_time", well2On.ifEmpty { JSONObject.NULL })
                    put("well2_off_time", well2Off.ifEmpty { JSONObject.NULL })
                    put("shift", shift)
                    put("general_description", generalDesc)
                    put("guard_id", guardId.value ?: "بدون شناسه")
                    put("username", username.value ?: "نامشخص")
                    put("role", userRole.value ?: "نقش نامشخص")
                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    put("persian_datetime", getCurrentPersianDate())
                    put("app_version", "")
                }

                // A new OkHttpClient is built per call, with a 10 s connect limit and a 30 s read
                // limit. No connection pool is shared with the other methods' clients.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val body = RequestBody.create(mediaType, jsonObject.toString())

                val request = Request.Builder()
                    .url(appWellReportUrl)
                    .post(body)
                    .addHeader("X-App-Key", "YOUR_APP_KEY")
                    .addHeader("X-App-Version", "")
                    .build()

                // execute blocks this IO thread until the response headers arrive. A connect or
                // read timeout throws an IOException, which lands in the catch below as onError
                // with the exception message.
                val response = client.newCall(request).execute()

                withContext(Dispatchers.Main) {
                    // Any 2xx status counts as success. The response body is not read, so the
                    // server's own success or failure text plays no part in this decision.
                    if (response.isSuccessful) {
                        onSuccess()
                    } else {
                        onError("خطا در ارسال گزارش: ${response.code}")
                    }
                    onComplete()
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onError("خطا: ${e.message}")
                    onComplete()
                }
            }
        }
    }

    /**
     * Follows the same flow and callback order as submitWellReport. The payload comes from
     * createIncidentReport, so location, battery, network and Persian date are taken at the moment
     * of sending, not when the form was opened.
     */
    fun submitIncidentReport(
        incidentTypes: List<String>,
        description: String,
        shift: String,
        deliveryStatus: String? = null,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onComplete: () -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // **چک کردن اتصال اینترنت**
                if (!checkInternetConnection()) {
                    withContext(Dispatchers.Main) {
                        onError("اتصال اینترنت برقرار نیست")
                        onComplete()
                    }
                    return@launch
                }

                val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
                val uniqueId = "incident_${timeStamp}_${(0..999999).random()}"

                // ایجاد گزارش با استفاده از تابع موجود
                val report = createIncidentReport(incidentTypes, description, shift, deliveryStatus)

                // تبدیل گزارش به JSON
                val jsonObject = JSONObject().apply {
                    put("report_type", "incident")
                    put("report_id", uniqueId)
                    // The types go out as a JSON array of strings, so an empty selection is sent
                    // as [] rather than being left out.
                    put("incident_types", JSONArray(report.incidentTypes))
                    put("description", report.description)
                    put("shift", report.shift)
                    put("timestamp", report.incidentTime)
                    put("guard_id", report.guardId)
                    put("guard_name", report.guardName)
                    put("username", report.username)
                    put("role", report.role)
                    put("latitude", report.latitude)
                    put("longitude", report.longitude)
                    put("accuracy", report.accuracy)
                    put("device_id", report.deviceId)
                    put("battery_level", report.batteryLevel)
                    put("network_type", report.networkType)
                    put("persian_datetime", report.persianDate)
                    put("persian_day_name", report.persianDayName)
                    // A null delivery status is written as an explicit JSON null, so the key is
                    // always present in the payload.
                    put("delivery_status", deliveryStatus ?: JSONObject.NULL)
                    put("app_version", "")
                    put("device_platform", "Android")
                    put("device_model", Build.MODEL)
                }

                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val body = RequestBody.create(mediaType, jsonObject.toString())

                val request = Request.Builder()
                    .url(appIncidentUrl)
                    .post(body)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("X-App-Key", "YOUR_APP_KEY")
                    .addHeader("X-App-Version", "")
                    .addHeader("X-Device-ID", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    .build()

                val response = client.newCall(request).execute()

                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        onSuccess()
                    } else {
                        onError("خطا در ارسال گزارش: ${response.code}")
                    }
                    onComplete()
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onError("خطا: ${e.message}")
                    onComplete()
                }
            }
        }
    }

    /**
     * All three callbacks run on the main thread. On a successful path, onComplete is left to
     * serviceReportResponse.
     */
    fun submitServiceReport(
        streetName: String,
        serviceType: String,
        description: String,
        shift: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onComplete: () -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                if (!checkInternetConnection()) {
                    withContext(Dispatchers.Main) {
                    // When offline, the request is never built; serviceReportNoInternet receives
                    // both callbacks and runs on the main thread.
                    serviceReportNoInternet(onError , onComplete)
                    }
                    return@launch
                }


                // The id uses the same time-plus-random scheme as the other reports, with a
                // service prefix.
                val reportId = "service_${SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())}_${(0..999999).random()}"

                val jsonPayload = JSONObject().apply {
                    put("report_type", "service")
                    put("report_id", reportId)
                    put("streetName", streetName)
                    put("serviceType", serviceType)
                    put("description", description)
                    put("shift", shift)
                    put("timestamp", SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.US).format(Date()))
                    put("persian_datetime", getCurrentPersianDate())
                    put("persian_day_name", getPersianDayName(PersianDate()))

                    put("username", username.value ?: "کاربر نامشخص")
                    put("role", userRole.value ?: "نقش نامشخص")
                    put("guardId", guardId.value ?: "بدون شناسه")
                    put("guardName", guardName.value ?: "نامشخص")
                    // Without a fix, location falls back to 0.0, 0.0 and 0.0 accuracy, matching
                    // createIncidentReport.
                    put("latitude", location.value?.latitude ?: 0.0)
                    put("longitude", location.value?.longitude ?: 0.0)
                    put("accuracy", location.value?.accuracy ?: 0.0f)

                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                   put("battery_level", getBatteryLevel(context))
                   put("network_type", getNetworkType(context))
                   put("app_version", "")
                }

                // OkHttpClient() uses OkHttp's default 10 s connect, read and write timeouts. That
                // read limit is shorter than the 30 s set in the other report methods.
                val client = OkHttpClient()
                val requestBody = jsonPayload.toString().toRequestBody(
                    "application/json; charset=utf-8".toMediaTypeOrNull()
                )

                val request = Request.Builder()
                    .url(appServiceUrl)
                    .post(requestBody)
                    .addHeader("X-App-Key", "YOUR_APP_KEY")
                    .addHeader("X-App-Version", "")
                    .build()

                val response = client.newCall(request).execute()
                withContext(Dispatchers.Main) {
                    serviceReportResponse(response , onSuccess , onError , onComplete)
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    serviceReportFailure(e, onError, onComplete)
                }
            }
        }
    }

    /**
     * Runs at most once per 7 days. The check time is saved only when the installed version is
     * current, so while an update is still required, and after any timeout, failed status or parse
     * error, the next call asks the server again.
     */
    fun checkAppVersion() {
        viewModelScope.launch(Dispatchers.IO) {
            val lastCheckTime = getLastVersionCheckTime()
            // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. If the device clock is moved back before
            // the saved time, the difference is negative and checks are skipped until the clock
            // passes saved time plus one week.
            val oneWeekInMillis = 7 * 24 * 60 * 60 * 1000L

            if (System.currentTimeMillis() - lastCheckTime < oneWeekInMillis) {
                Log.d("VERSION_CHECK", "ℹ️ چک ورژن در هفته جاری انجام شده است. عملیات نادیده گرفته شد.")
                return@launch
            }

            Log.d("VERSION_CHECK", "🔁 شروع چک کردن ورژن اپلیکیشن از سرور...")

            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val url = appCheckUrl + "?action=get_update_info"
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                // null when the request did not finish within the timeout
                val response = withTimeoutOrNull(15000L) {
                    // This bridges OkHttp's asynchronous callback into the coroutine. The
                    // continuation resumes with the Response, or with null on IOException. A
                    // network failure and a timeout therefore both reach the ?: run branch below
                    // and log the same timeout message.
                    suspendCoroutine<Response?> { continuation ->
                        client.newCall(request).enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                continuation.resume(null)
                            }

                            override fun onResponse(call: Call, response: Response) {
                                continuation.resume(response)
                            }
                        })
                    }
                } ?: run {
                    Log.w("VERSION_CHECK", "⏰ تایم‌اوت در دریافت ورژن از سرور.")
                    return@launch
                }

                // A non-2xx response is closed here without reading its body, so its connection is
                // released.
                if (!response.isSuccessful) {
                    Log.e("VERSION_CHECK", "❌ درخواست ورژن ناموفق بود. کد: ${response.code}")
                    response.close()
                    return@launch
                }

                val responseBody = response.body?.string() ?: ""
                Log.d("VERSION_CHECK", "✅ پاسخ سرور برای ورژن: $responseBody")

                // The three keys are read with getString, which throws JSONException if any is
                // missing or the body is not an object. The outer catch only logs that, so no
                // dialog appears and the check time is not saved.
                val json = JSONObject(responseBody)
                val latestVersion = json.getString("ورژن")
                val releaseNotes = json.getString("اطلاعیه")

                val serverLink = json.getString("لینک")
                val currentVersion = getCurrentAppVersion()


                // The helper is run on the main thread because it changes Compose state. The check
                // time stays unsaved, so every later call raises the dialog again until the app is
                // updated.
                if (compareVersions(currentVersion, latestVersion) < 0) {
                    Log.w("VERSION_CHECK", "⚠️ ورژن نصب شده ($currentVersion) قدیمی‌تر از ورژن مورد نیاز ($latestVersion) است.")
                    withContext(Dispatchers.Main) {
                        ShowForceUpdateDialog(this@QrScannerViewModel, releaseNotes, serverLink).run()
                    }
                } else {
                    Log.d("VERSION_CHECK", "✅ ورژن نصب شده ($currentVersion) به‌روز است.")
                    saveLastVersionCheckTime()
                }
                response.close()
            } catch (e: Exception) {
                Log.e("VERSION_CHECK", "🔥 خطای بحرانی در چک ورژن", e)
            }
        }
    }



    /**
     * Compares numerically segment by segment, padding the shorter list with zeros, and returns
     * -1, 0 or 1. So 1.2 equals 1.2.0, and 1.10 is newer than 1.9. A non-numeric segment counts as
     * 0: "1.2-beta" becomes [1, 0].
     */
    internal fun compareVersions(v1: String, v2: String): Int {
        val parts1 = v1.split(".").map { it.toIntOrNull() ?: 0 }
        val parts2 = v2.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(parts1.size, parts2.size)) {
            val part1 = if (i < parts1.size) parts1[i] else 0
            val part2 = if (i < parts2.size) parts2[i] else 0
            if (part1 > part2) return 1
            if (part1 < part2) return -1
        }
        return 0
    }

    /**
     * Falls back to 1.0.0 when versionName is null or the lookup throws. compareVersions then
     * treats the app as 1.0.0, so any higher server version raises the update dialog.
     */
    private fun getCurrentAppVersion(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            Log.e("VERSION_CHECK", "❌ خطا در خواندن ورژن اپ", e)
            "1.0.0"
        }
    }

    /**
     * این تابع اطلاعات کاربر (بدون رمز عبور) را به صورت غیر مسدود کننده در Background ذخیره می‌کند.
     */
    fun saveUserCredentialsLocally(user: User) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sharedPrefs = context.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE)
                // Because the write runs in a launched coroutine, a getSavedUserCredentials call
                // made right after this method returns can still see the previous profile.
                sharedPrefs.edit {
                    putString("username", user.username)
                    putString("role", user.role)
                    putString("guard_id", user.guardId)
                    putString("guard_name", user.guardName)
                }
                Log.d("LOGIN_DEBUG", "✅ اطلاعات کاربر '${user.username}' (بدون رمز عبور) ذخیره شد.")
            } catch (e: Exception) {
                Log.e("LOGIN_DEBUG", "❌ خطا در ذخیره‌سازی اطلاعات کاربر", e)
            }
        }
    }

    /**
     * این تابع اطلاعات کاربر ذخیره شده را بازیابی می‌کند.
     */
    fun getSavedUserCredentials(): User? {
        try {
            val sharedPrefs = context.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE)
            val username = sharedPrefs.getString("username", null)
            val role = sharedPrefs.getString("role", null)
            val guardId = sharedPrefs.getString("guard_id", "")
            val guardName = sharedPrefs.getString("guard_name", "")

            // Only username and role must be non-empty. A profile without a guard id or name is
            // still returned, with those fields empty.
            if (!username.isNullOrEmpty() && !role.isNullOrEmpty()) {
                // کاربر با رمز عبور برگردانده نمی‌شود، فقط اطلاعات پروفایل
                return User(username, "", role, guardId!!, guardName!!) // رمز عبور خالی
            } else {
                Log.d("LOGIN_DEBUG", "اطلاعات کاربر ذخیره شده ناقص است.")
            }
        } catch (e: Exception) {
            Log.e("LOGIN_DEBUG", "❌ خطا در خواندن اطلاعات کاربر", e)
        }
        return null
    }

    /**
     * این تابع تمام اطلاعات کاربر ذخیره شده را پاک می‌کند.
     */
    fun clearSavedUserCredentials() {
        // clear() empties only the UserCredentials file. The AppPrefs version check time and the
        // OfflineScans queue survive a logout.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sharedPrefs = context.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE)
                sharedPrefs.edit {
                    clear()
                }
                Log.d("LOGIN_DEBUG", "🗑️ اطلاعات کاربر ذخیره شده پاک شد.")
            } catch (e: Exception) {
                Log.e("LOGIN_DEBUG", "❌ خطا در پاک‌سازی اطلاعات کاربر", e)
            }
        }
    }

    /**
     * The default 0 means never checked, so the first call to checkAppVersion always reaches the
     * server.
     */
    private fun getLastVersionCheckTime(): Long {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        return prefs.getLong("last_version_check_time", 0L)
    }

    private fun saveLastVersionCheckTime() {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        prefs.edit { putLong("last_version_check_time", System.currentTimeMillis()) }
    }

    /**
     * Posts a get_users action and expects the body to be a bare JSON array of users. A non-2xx
     * status, or a body that is not an array, goes to onError. An empty array gives onSuccess with
     * an empty list. Callbacks run on the main thread.
     */
    fun fetchUsersFromServer(
        onSuccess: (List<User>) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            Log.d("NETWORK_LOGIN", "در حال ارسال درخواست لیست کاربران به سرور...")
            try {
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val jsonBody = JSONObject().apply {
                    put("action", "get_users")
                    put("app_version", "")
                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                }
                val requestBody =
                    jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

                val request =
                    Request.Builder()
                        .url(mobileApiBaseUrl + "app_users/list")
                        .post(requestBody)
                        .addHeader("X-App-Key", "YOUR_APP_KEY")
                        .addHeader("X-App-Version", "")
                        .build()

                Log.d("NETWORK_LOGIN", "درخواست ارسال شد به: ${mobileApiBaseUrl}app_users/list")
                val response = client.newCall(request).execute()
                Log.d("NETWORK_LOGIN", "پاسخ دریافت شد. کد: ${response.code}")

                if (!response.isSuccessful) {
                    Log.e("NETWORK_LOGIN", "❌ پاسخ سرور موفق نبود. کد: ${response.code}")
                    withContext(Dispatchers.Main) {
                        onError("خطای سرور: ${response.code}")
                    }
                    response.close()
                    return@launch
                }

                val responseBody = response.body?.string() ?: ""
                // بدنه پاسخ شامل رمزهای عبور است، فقط طول آن ثبت می‌شود
                Log.d("NETWORK_LOGIN", "بدنه پاسخ: ${responseBody.length}")

                try {
                    val userList = mutableListOf<User>()
                    val jsonArray = JSONArray(responseBody)
                    for (i in 0 until jsonArray.length()) {
                        val userObj = jsonArray.getJSONObject(i)
                        // username, password and role are required in each element; a missing one
                        // throws JSONException and rejects the whole list. guard_id and guard_name
                        // default to empty text.
                        userList.add(
                            User(
                                username = userObj.getString("username"),
                                password = userObj.getString("password"),
                                role = userObj.getString("role"),
                                guardId = userObj.optString("guard_id", ""),
                                guardName = userObj.optString("guard_name", "")
                            )
                        )
                    }
                    Log.i("NETWORK_LOGIN", "✅ ${userList.size} کاربر از سرور بارگیری شد.")
                    withContext(Dispatchers.Main) { onSuccess(userList) }
                } catch (e: JSONException) {
                    Log.e("NETWORK_LOGIN", "❌ خطای تبدیل JSON: ${e.message}", e)
                    withContext(Dispatchers.Main) { onError("خطا در پردازش پاسخ سرور") }
                }
                response.close()
            } catch (e: Exception) {
                Log.e("NETWORK_LOGIN", "🔥 خطای غیرمنتظره در fetchUsersFromServer", e)
                withContext(Dispatchers.Main) { onError("خطای غیرمنتظره: ${e.message}") }
            }
        }
    }


    // ورود از طریق API موبایل
    fun loginWithMobileApi(username: String, password: String, onSuccess: (User, String) -> Unit, onError: (String) -> Unit) {
        // Success needs a 2xx status and a status field equal to "success". The user and app_token
        // are then read from data; missing keys throw and reach onError through the catch below.
        // This method passes the token to onSuccess but does not store it.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val client = OkHttpClient()
                val json = JSONObject().apply {
                    put("username", username)
                    put("password", password)
                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                }

                val requestBody = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json.toString())
                val request = Request.Builder()
                    .url(appAuthUrl)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json; charset=utf-8")
                    .addHeader("X-App-Key", "YOUR_APP_KEY") // کلید مخصوص اپلیکیشن
                    .addHeader("X-App-Version", "")
                    .build()

                val response = client.newCall(request).execute()

                // Here the body is read only on 2xx. A non-2xx reply reports just the HTTP code,
                // without the server's message.
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: ""
                    val jsonResponse = JSONObject(responseBody)
                    if (jsonResponse.getString("status") == "success") {
                        val userData = jsonResponse.getJSONObject("data").getJSONObject("user")
                        val appToken = jsonResponse.getJSONObject("data").getString("app_token")
                        val loggedInUser = User(
                            username = userData.getString("username"),
                            password = "", // رمز عبور از پاسخ نمی‌آید
                            role = userData.getString("role"),
                            guardId = userData.getString("guard_id"),
                            guardName = userData.getString("guard_name")
                        )
                        // ورود موفقیت‌آمیز
                        withContext(Dispatchers.Main) {
                            onSuccess(loggedInUser, appToken)
                        }
                    } else {
                        // ورود ناموفق
                        withContext(Dispatchers.Main) {
                            // optString returns an empty string when the body has no message, so
                            // onError may receive empty text.
                            onError(jsonResponse.optString("message"))
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onError("HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Some exceptions have no message, so the class name from toString is used as
                    // the fallback.
                    onError(e.message ?: e.toString())
                }
            }
        }
    }

    // ارسال گزارش‌های ذخیره‌شده
    fun sendPendingScans() {
        // The button lock and loading flag are set on the caller's thread before launching, so a
        // second tap is blocked at once. The finally block below resets both on Main on every
        // exit, including the empty-queue and offline early returns.
        isReportButtonLocked.value = true
        isLoading.value = true
        Log.d("QR_APP", "🔒 دکمه ارسال گزارش قفل شد. شروع فرآیند ارسال...")

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // ابتدا داده‌های ذخیره‌شده را چک کنیم
                val pendingScans = getPendingScans()
                // The queue is read once into pendingScans. Scans queued while this loop runs are
                // not in the list, so they are not sent in this pass.
                if (pendingScans.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "هیچ گزارش ذخیره‌شده‌ای برای ارسال وجود ندارد", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                if (!checkInternetConnection()) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "اتصال اینترنت برقرار نیست", Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                val client = OkHttpClient()
                // Stays true only if every item returned a 2xx status without throwing. One
                // failure makes it false for the whole batch.
                var allSentSuccessfully = true

                // Items are posted one at a time, in queue order, to the live scan endpoint. A
                // failure on one item is logged and the loop moves on, so one bad item does not
                // stop the rest.
                for (payload in pendingScans) {
                    val request = Request.Builder()
                        .url(appQrReportUrl)
                        .post(RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), payload.toString()))
                        .build()

                    try {
                        val response = client.newCall(request).execute()
                        if (!response.isSuccessful) {
                            allSentSuccessfully = false
                            Log.e("QR_APP", "ارسال یک آیتم از داده‌های ذخیره شده ناموفق بود: $payload")
                        }
                        // Only the status is read, so the body is closed to free its connection.
                        response.close()
                    } catch (e: Exception) {
                        allSentSuccessfully = false
                        Log.e("QR_APP", "خطا در ارسال یک آیتم از داده‌های ذخیره شده", e)
                    }
                }

                withContext(Dispatchers.Main) {
                    // After a full send (every item got a 2xx response) the outcome empties the
                    // queue; after a partial one the scans are kept for another attempt.
                    showSendOutcome(allSentSuccessfully, pendingScans)
                }

            } catch (e: Exception) {
                Log.e("QR_APP", "خطای غیرمنتظره در sendPendingScans", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "خطا در ارسال گزارش‌ها", Toast.LENGTH_SHORT).show()
                }
            } finally {
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    isReportButtonLocked.value = false
                }
            }
        }
    }


    /**
     * Builds the scan JSON on Dispatchers.IO and appends it to the scan_list array in the
     * OfflineScans file by reading, adding and writing back. The fields follow sendToGoogleSheet,
     * but without report_type, shift, app_version or device_model, and with a sheetName.
     * sendPendingScans later posts each object as stored.
     */
    internal fun saveScanDataLocally(qrData: String, loc: Location, box: Rect) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // 1. ساختن شناسه منحصر به فرد

                val reportId = "qr_" + SimpleDateFormat(
                    "yyyyMMddHHmmss",
                    Locale.US
                ).format(Date()) + "_" + (0..999999).random()

                val json = JSONObject().apply {

                    val dateFormat = SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.US)
                    put("timestamp", dateFormat.format(Date()))

                    put("guard_id", guardId.value ?: "بدون شناسه")
                    put("guard_name", guardName.value ?: "نامشخص")
                    put("qr_content", qrData)
                    put("latitude", loc.latitude)
                    put("longitude", loc.longitude)
                    put("accuracy", loc.accuracy)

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
                    // This reads the distance that processQrWithLocation stored through
                    // calculateMovementDistance before it launched this save.
                    put("distance_from_last_scan_m", lastMovementDistance.value)
                    put("dwell_time_sec", calculateDwellTime())
                    put("username", username.value ?: "نامشخص")
                    put("role", userRole.value ?: "نامشخص")
                    put("sheetName", "guard")


                    put("report_id", reportId)
                }
                // سپس آن را به لیست موجود اضافه کنید
                val sharedPrefs =
                    context.getSharedPreferences("OfflineScans", Context.MODE_PRIVATE)
                // "[]" is the default when nothing has been stored yet, so the first save starts a
                // one-item array.
                val scanListJson = sharedPrefs.getString("scan_list", "[]")
                val scanList = JSONArray(scanListJson)
                scanList.put(json)
                sharedPrefs.edit {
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
     * Reads synchronously on the caller's thread. It returns an empty list both when nothing is
     * stored and when the stored text is not a JSON array of objects, so a corrupt queue looks
     * empty.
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


    internal fun clearPendingScans(sent: List<JSONObject>? = null) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sharedPrefs =
                    context.getSharedPreferences("OfflineScans", Context.MODE_PRIVATE)
                // With a list of sent scans only those are dropped; without one the queue empties.
                val sentIds = sent?.map { it.optString("report_id") }
                // The queue is re-read here rather than taken from the sent list. Example: if the
                // queue is [A, B, C] and sent is [A, C], [B] is written. A scan queued after the
                // send is not in sent, so it survives.
                val left = sentIds?.let { ids -> getPendingScans().filter { it.optString("report_id") !in ids } }.orEmpty()
                sharedPrefs.edit {
                    // An empty queue is written as "[]", the read default, so a cleared queue and
                    // a never-written one parse the same way.
                    putString("scan_list", JSONArray(left).toString())
                }
                Log.d("QR_APP", "🗑️ لیست داده‌های محلی پاک شد.")
                updatePendingScanCount()
            } catch (e: Exception) {
                Log.e("QR_APP", "❌ خطا در پاک‌سازی داده‌های محلی", e)
            }
        }
    }

    /**
     * Launches on Dispatchers.IO and delegates to the four-argument overload, which takes onError
     * before onSuccess. box is accepted here but not passed on.
     */
    fun submitTrafficReport(
        qrData: String,
        loc: Location,
        box: Rect?,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch(Dispatchers.IO) {
            submitTrafficReport(qrData, loc, onError, onSuccess)
        }
    }


    /**
     * Resets only the per-session detection state and the debounce clock. lastScannedQr and
     * lastScanTime are kept, so the 5 s same-QR rule still applies across a restart.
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
        // rejected detection starts a new 2000 ms window. A QR held in front of the camera is
        // therefore handled at most once per 2 s.
        if (currentTime - lastQrDetectionTime < debounceDelayMillis) return
        lastQrDetectionTime = currentTime

        // جلوگیری از اسکن تکراری همین QR در یک بازه زمانی کوتاه
        if (lastScannedQr == qrData && currentTime - lastScanTime < 5000L) {
            // This rejection happens before any location is requested, so a repeat QR starts no
            // GPS work. processQrWithLocation checks the same 5 s rule again once a fix arrives.
            Log.d("QR_APP", "QR تکراری در بازه زمانی کوتاه — نادیده گرفته شد")
            errorMessage.value = "⏳ همین QR را کمتر از ۵ ثانیه پیش اسکن کردید."
            return
        }

        // When permission is missing, the UI is asked to request it and the QR is dropped. The
        // guard must scan again after granting permission.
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
        // The message is set at once and cleared to null 2000 ms later on the main thread. The
        // content is shown exactly as scanned.
        immediateFeedbackMessage.value =
            "✅ QR کد '$qrContent' خوانده شد! منتظر تأیید موقعیت..."
        viewModelScope
            .launch {
                delay(2000)
                immediateFeedbackMessage.value = null
            }
    }

    // بررسی مجوز موقعیت و اعتبار QR برای ترددFlow

    fun checkLocationPermissionAndFetchForTraffic(qrData: String, box: Rect) {
        // Applies the same debounce, 5 s and permission gates as checkLocationPermissionAndFetch,
        // sharing lastQrDetectionTime and lastScannedQr with it. The repeat notice goes to
        // immediateFeedbackMessage instead of errorMessage.
        Log.d("TRAFFIC_APP", "بررسی مجوز و اعتبار QR برای تردد: $qrData")

        val currentTime = System.currentTimeMillis()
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
        // Treats either the GPS provider or the network provider as on, so a phone with only
        // network location enabled returns true. Any exception counts as off.
        return try {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(
                android.location.LocationManager.NETWORK_PROVIDER
            )
        } catch (e: Exception) {
            Log.e("QR_APP", "خطا در چک کردن وضعیت GPS", e)
            false
        }
    }

    /**
     * Runs on viewModelScope's main dispatcher, so Compose state can be written directly.
     * Permission is checked again because it can be revoked between the check method and this
     * coroutine starting.
     */
    private fun fetchLocationAndSubmitTraffic(qrData: String, box: Rect) {
        viewModelScope.launch {
            Log.d("TRAFFIC_APP", "در حال دریافت موقعیت لحظه\u200cای برای ثبت تردد...")
            isLoading.value = true
            
            val hasLocationPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

            if (!hasLocationPermission) {
                Log.e("TRAFFIC_APP", "مجوز موقعیت در لحظه اجرا وجود ندارد!")
                errorMessage.value = "❌ مجوز موقعیت لغو شده است. لطفاً دوباره امتحان کنید."
                isLoading.value = false
                return@launch
            }
            
            try {
                // درخواست موقعیت لحظه‌ای برای ثبت تردد
                val locationRequest = LocationRequest.create().apply {
                    // Asks for high-accuracy fixes about every 10 s, no more often than every 5 s,
                    // with updates batched for up to 20 s.
                    priority = Priority.PRIORITY_HIGH_ACCURACY
                    interval = 10000
                    fastestInterval = 5000
                    maxWaitTime = 20000
                }

                val locationJob = Job()
                // The BooleanRef gives the callback object and the timeout helper one shared,
                // mutable processed flag, since a plain local var cannot be passed into another
                // class.
                val isLocationProcessed = Ref.BooleanRef()
                // The callback submits the visitor's traffic report with the first fix more accurate
                // than 50 m, then cancels locationJob, which ends the 30 s wait below early. The
                // resulting CancellationException is the one the catch block skips.
                val locationCallback = LocationUpdateCallback(
                    isLocationProcessed, this@QrScannerViewModel, locationJob, qrData, box
                )

                // Updates are delivered on the main looper, so the callback runs on the same
                // thread as this coroutine and writes state without switching.
                fusedLocationClient.requestLocationUpdates(
                    locationRequest,
                    locationCallback,
                    Looper.getMainLooper()
                )

                // انتظار برای دریافت موقعیت تا پایان مهلت
                withContext(locationJob) {
                    // This is the overall timeout. If no accurate fix arrives within 30 s, updates
                    // stop, nothing is sent and an error is shown.
                    awaitTrafficLocationTimeout(isLocationProcessed, locationCallback, locationJob)
                }

            } catch (e: Exception) {
                // لغو کار انتظار پس از دریافت موقعیت خطا محسوب نمی‌شود
                if (e !is CancellationException) {
                    Log.e("TRAFFIC_APP", "خطا در دریافت موقعیت برای تردد", e)
                    errorMessage.value = "❌ خطا در دریافت موقعیت: ${e.message}"
                    // A real error is shown for 3000 ms and then replaced by an empty string, not
                    // by null.
                    viewModelScope.launch {
                        delay(3000)
                        errorMessage.value = ""
                    }
                }
            } finally {
                // Runs on every exit, including success, timeout, error and cancellation, so the
                // loading flag never stays on after this coroutine ends.
                isLoading.value = false
                Log.d("TRAFFIC_APP", "پایان عملیات دریافت موقعیت برای تردد")
            }
        }
    }

    private fun sendToGoogleSheet(qrData: String, loc: Location, box: Rect) {
        viewModelScope.launch(Dispatchers.IO) {
            // The lock covers building the JSON and the request. Inside it, location history and
            // the distance are read as they stand when this IO coroutine runs.
            networkMutex.withLock {
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build()

                val reportId = "qr_${SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())}_${(0..999999).random()}"

                val json = JSONObject().apply {
                    put("report_type", "qr_scan")
                    put("report_id", reportId)
                    put("timestamp", SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.US).format(Date()))
                    put("guard_id", guardId.value ?: "بدون شناسه")
                    put("guard_name", guardName.value ?: "نامشخص")
                    put("qr_content", qrData)
                    put("latitude", loc.latitude)
                    put("longitude", loc.longitude)
                    put("accuracy", loc.accuracy)
                    put("movement_detected", if (isMovementValidForJson(loc)) "TRUE" else "FALSE")
                    put("is_mock", if (isLocationMocked(loc)) "TRUE" else "FALSE")
                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    put("box_info", "L:${box.left},T:${box.top},R:${box.right},B:${box.bottom}")
                    put("speed_mps", loc.speed)  // سرعت حرکت لحظه‌ای (متر/ثانیه)
                    put("bearing_deg", loc.bearing)  // جهت حرکت (درجه)
                    put("cardinal_direction", getCardinalDirection(loc.bearing))  // جهت جغرافیایی
                    put("persian_datetime", getCurrentPersianDate())  // تاریخ و زمان به‌صورت شمسی
                    put("persian_day_name", getPersianDayName(PersianDate()))  // نام روز هفته فارسی
                    put("battery_level", getBatteryLevel(context))  // سطح باتری گوشی
                    put("network_type", getNetworkType(context))  // نوع اتصال شبکه
                    put("qr_id", extractQrId(qrData))  // شناسه QR Code
                    put("distance_from_last_scan_m", lastMovementDistance.value)  // فاصله از اسکن قبلی (متر)
                    put("dwell_time_sec", calculateDwellTime())  // مدت توقف قبل از اسکن (ثانیه)
                    put("username", username.value ?: "نامشخص")  // نام کاربر ورود‌یافته
                    put("role", userRole.value ?: "نامشخص")  // نقش کاربر
                    // shift comes from selectedShift, which is read when this coroutine runs, not
                    // when the QR was detected.
                    put("shift", selectedShift.value ?: "نامشخص")  // شیفت فعال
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

                // The callback shows the success message and beeps, or saves the scan locally when
                // the request fails or the reply is not 2xx.
                client.newCall(request).enqueue(SheetUploadCallback(this@QrScannerViewModel, qrData, loc, box))
            }
        }
    }
    // بررسی اتصال اینترنت فعال
    internal fun checkInternetConnection(): Boolean {
        // Returns true when the active network declares the internet capability. The system's
        // validation of that network is not required.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    // استخراج شناسه QR Code از بخشی از محتوا که با ID: شروع می‌شود
    internal fun extractQrId(qrContent: String): String {
        // For example, "NAME:Gate,ID:17,ZONE:2" gives "17", and content without an ID: segment
        // gives UNKNOWN. Segments are split on commas without trimming, so " ID:17" with a leading
        // space does not match.
        return qrContent.split(",")
            .firstOrNull { it.startsWith("ID:") }
            ?.substringAfter("ID:") ?: "UNKNOWN"
    }

    // محاسبه مدت توقف قبل از اسکن فعلی (ثانیه)
    private fun calculateDwellTime(): Long {
        // Integer division truncates, so 4.9 s gives 4. The result is seconds since the last
        // accepted scan, not since this scan began.
        val currentTime = System.currentTimeMillis()
        return (currentTime - lastScanTime) / 1000  // تبدیل میلی‌ثانیه به ثانیه
    }

    // محاسبه فاصله بین دو نقطه لوکیشن (متر)
    internal fun calculateMovementDistance(newLoc: Location) {
        // Appends newLoc and stores its distance to the previous entry. The first call stores 0
        // and so always logs the under-3 m warning. For example, two fixes 10 m apart store 10.0.
        // After an 11th entry the oldest is dropped, keeping 10.
        var distance = 0f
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

    /**
     * Unlike recordMovement, this does not record loc. Exactly 3.0 m fails here (strictly greater
     * than), but it would not trigger the under-3 m warning there.
     */
    private fun isMovementValidForJson(loc: Location): Boolean {
        if (locationHistory.isEmpty()) {
            return true
        } else {
            val lastLoc = locationHistory.last()
            val distance = loc.distanceTo(lastLoc)
            return distance > 3.0f
        }
    }

    /**
     * From Android 12 (API 31) on, this uses Location.isMock. Before that it reads the
     * mockLocation extra; when the extra is absent, the fix counts as real.
     */
    fun isLocationMocked(location: Location): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return location.isMock
        } else {
            val extras = location.extras
            return extras != null && extras.getBoolean("mockLocation", false)
        }
    }

    private fun recordMovement(newLoc: Location) {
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

    /**
     * Gate order matters. The 10 s and 5 s gates return before the fix joins the map trail. The
     * mock and accuracy gates return after it, so rejected fixes still appear on the map. Only a
     * fix that passes all four gates updates movement, the daily count and lastScannedQr.
     */
    internal fun processQrWithLocation(qrData: String, loc: Location, box: Rect) {
        Log.d("QR_APP", "پردازش QR با موقعیت: $qrData")

        val currentTime = System.currentTimeMillis()

        // Example: after an offline scan at time t, a new fix at t + 9 s is refused. The same fix
        // at t + 10 s is allowed.
        if (currentTime - lastSuccessfulScanTime < 10_000 && lastSuccessfulScanTime != 0L) {
            Log.w("QR_APP", "ارسال زودهنگام — فاصله زمانی از آخرین اسکن موفق کمتر از ۱۰ ثانیه است")
            errorMessage.value = "⏳ لطفاً صبر کنید. امکان اسکن مجدد ظرف ۱۰ ثانیه وجود ندارد."
            return
        }

        if (lastScannedQr == qrData && currentTime - lastScanTime < 5_000) {
            Log.w("QR_APP", "ارسال مکرر از همان QR — فاصله زمانی کمتر از ۵ ثانیه")
            errorMessage.value = "⏳ لطفاً ۵ ثانیه صبر کنید. این QR کد را کمتر از ۵ ثانیه پیش اسکن کردید."
            return
        }

        // The map trail keeps the latest 50 fixes. Adding the 51st removes the oldest.
        locationHistoryForMap.add(loc)
        if (locationHistoryForMap.size > 50) locationHistoryForMap.removeAt(0)
        if (isLocationMocked(loc)) {
            Log.e("QR_APP", "❌ موقعیت جعلی تشخیص داده شد!")
            errorMessage.value = "❌ GPS جعلی! اسکن مجاز نیست."
            return
        }
        // accuracy is a radius in metres, so 50.0 passes and 50.1 is refused. A refused fix ends
        // this attempt, because fetchLocationAndSend removes its updates after calling here.
        if (loc.accuracy > 50) {
            Log.w("QR_APP", "دقت GPS پایین: ${loc.accuracy} متر")
            errorMessage.value = "⏳ در حال بهبود دقت GPS... (${loc.accuracy.toInt()} متر)"
            return
        }
        // Movement is recorded only after the mock and accuracy gates, so rejected fixes never
        // enter locationHistory.
        calculateMovementDistance(loc)
        if (lastMovementDistance.value < 3f) {
            // A short move only warns; the scan still goes ahead. String.format uses the default
            // locale, so the digits and the decimal separator follow the device language.
            errorMessage.value = "⚠️ هشدار: شما فقط ${String.format("%.1f", lastMovementDistance.value)} متر حرکت کرده‌اید (حداقل ۳ متر توصیه می‌شود)."
        }

        // The count is kept in memory only. In this class it is never reset or saved, so it counts
        // accepted scans since this ViewModel was created.
        scanCountToday.value = scanCountToday.value + 1
        val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        lastScanTimeDisplay.value = format.format(Date())

        // Connectivity is sampled once, at this moment. The online branch hands everything to
        // sendToGoogleSheet and does not touch successMessage or lastSuccessfulScanTime here.
        isOnline.value = checkInternetConnection()
        if (!isOnline.value) {
            Log.w("QR_APP", "🌐 اینترنت قطع است — داده به صورت محلی ذخیره می‌شود.")
            saveScanDataLocally(qrData, loc, box)
            successMessage.value = "✅ داده به دلیل قطع اینترنت به صورت محلی ذخیره شد."
            lastSuccessfulScanTime = currentTime

            viewModelScope.launch {
                delay(3000)
                successMessage.value = null
            }
        } else sendToGoogleSheet(qrData, loc, box)

        // These are set on both branches, so the 5 s repeat rule applies whether the scan was sent
        // or queued.
        lastScannedQr = qrData
        lastScanTime = currentTime

        isScannerBlocked.value = true

        viewModelScope.launch {
            delay(10_000)
            isScannerBlocked.value = false
            Log.d("QR_APP", "🔓 اسکنر پس از ۱۰ ثانیه مسدودیت، دوباره فعال شد.")
        }
    }

    /**
     * Requests high-accuracy updates on the main looper, and the first result ends the attempt.
     * processQrWithLocation runs, and updates are then removed whatever it decides. The 5 s
     * unavailability timer or the 25 s limit below covers the case where no result arrives.
     */
    private fun fetchLocationAndSend(qrData: String, box: Rect) {
        viewModelScope.launch {
            Log.d("QR_APP", "در حال دریافت موقعیت لحظه‌ای...")
            isLoading.value = true

            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.e("QR_APP", "مجوز موقعیت در لحظه اجرا وجود ندارد!")
                errorMessage.value = "❌ مجوز موقعیت لغو شده است. لطفاً دوباره امتحان کنید."
                isLoading.value = false
                return@launch
            }

            try {
                try {
                    val locationRequest = LocationRequest.create().apply {
                        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                        interval = 10000
                        fastestInterval = 5000
                        maxWaitTime = 20000
                    }

                    val locationJob = Job()

                    // This local var is captured by the callback, the unavailability timer and the
                    // timeout block. All three run on the main thread, so whichever sets it first
                    // wins and the others do nothing.
                    var isLocationProcessed = false
                    val locationCallback = object : LocationCallback() {
                        override fun onLocationResult(locationResult: LocationResult) {
                            if (isLocationProcessed) return
                            isLocationProcessed = true

                            val loc = locationResult.lastLocation
                            Log.d("QR_APP", "موقعیت لحظه‌ای دریافت شد: ${loc?.latitude}, ${loc?.longitude}")

                            // The job is completed only while active, so a late second path does
                            // not complete it again.
                            if (locationJob.isActive) {
                                locationJob.complete()
                            }

                            // A null fix shows an error but leaves updates registered. The 25 s
                            // block later removes them.
                            if (loc != null) {
                                processQrWithLocation(qrData, loc, box)
                                fusedLocationClient.removeLocationUpdates(this)
                            } else {
                                errorMessage.value = "❌ هیچ موقعیتی دریافت نشد. لطفاً دوباره امتحان کنید."
                            }
                        }

                        // An unavailable report does not fail at once. It waits 5 s, and if a fix
                        // arrives within that window it sets the flag and this timer does nothing.
                        override fun onLocationAvailability(availability: com.google.android.gms.location.LocationAvailability) {
                            if (!availability.isLocationAvailable && !isLocationProcessed) {
                                Log.e("QR_APP", "سرویس موقعیت در دسترس نیست!")

                                val callback = this
                                // The callback reference is taken before launching because `this`
                                // inside the coroutine would refer to the coroutine scope, not to
                                // the callback.
                                viewModelScope.launch {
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

                    // This is the overall 25 s limit. If neither a fix nor the unavailability
                    // timer has ended the attempt, updates are removed and a timeout message is
                    // shown.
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
                    // kotlinx.coroutines' CancellationException is this same JVM class.
                    // Cancellation of viewModelScope during the wait is therefore logged as
                    // deliberate instead of being shown as an error.
                    if (e !is CancellationException) {
                        Log.e("QR_APP", "خطا در دریافت موقعیت", e)
                        errorMessage.value = "❌ خطا در دریافت موقعیت: ${e.message}"
                    } else {
                        Log.d("QR_APP", "عملیات دریافت موقعیت به صورت عمدی لغو شد.")
                    }
                }
            } finally {
                // Resets the loading flag on every exit of this coroutine, including the early
                // permission return's path through its own reset.
                isLoading.value = false
                Log.d("QR_APP", "پایان عملیات دریافت موقعیت")
            }
        }
    }
}

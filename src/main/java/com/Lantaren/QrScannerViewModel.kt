package com.Lantaren

import android.content.Context
import android.graphics.Rect
import android.location.Location
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import saman.zamani.persiandate.PersianDate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class QrScannerViewModel(
    private val context: Context
) : ViewModel() {
    private val userPreferencesRepository: UserPreferencesRepository =
        UserPreferencesRepository(context)
    val savedUsername: Flow<String> = userPreferencesRepository.savedUsername
    val savedPassword: Flow<String> = userPreferencesRepository.savedPassword

    val successMessage = mutableStateOf<String?>(null)

    // ایجاد Mutable State برای مدیریت نقش کاربر
    val userRole = mutableStateOf<String?>(null)
    fun setUserRole(role: String) {
        userRole.value = role // تنظیم نقش کاربر در MutableState
    }
    fun saveLoginCredentials(username: String, password: String) {
        // These writes run in viewModelScope, so they are cancelled if the ViewModel is cleared
        // before they finish.
        viewModelScope.launch {
            userPreferencesRepository.saveLoginCredentials(username, password)
        }
    }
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
     * The mutable holders are private and exposed only as read-only State, so only this ViewModel
     * can change the update message and link.
     */
    private val _updateMessage = mutableStateOf("")
    val updateMessage: State<String> = _updateMessage
    private val _updateDownloadUrl = mutableStateOf("")
    val updateDownloadUrl: State<String> = _updateDownloadUrl


    // اطلاعات کاربر فعلی
    val username = mutableStateOf<String?>(null)
    val guardId = mutableStateOf<String?>(null)
    val guardName = mutableStateOf<String?>(null)

    val pendingScanCount = mutableStateOf(0)

    /**
     * The pending list is read on the IO dispatcher, and only its size is carried back. The state
     * write and the log happen on Main.
     */
    private fun updatePendingScanCount() {
        viewModelScope.launch(Dispatchers.IO) {
            val count = getPendingScans().size
            withContext(Dispatchers.Main) {
                pendingScanCount.value = count
                Log.d("SYNC_COUNT", "📊 تعداد اسکن‌های در صف ارسال: $count")
            }
        }
    }

    private var lastQrDetectionTime: Long = 0


    /**
     * Each call starts its own timer, and whichever timer finishes first sets the flag back to
     * false. The timer is cancelled with viewModelScope, which can leave the flag true when the
     * ViewModel is cleared first.
     */
    fun blockScannerForDuration(durationMillis: Long) {
        isScannerBlocked.value = true
        viewModelScope.launch {
            delay(durationMillis)
            isScannerBlocked.value = false
        }
    }

    private var lastDebounceLogTime = 0L


    // Last scanned QR value and its time
    var lastScannedQr: String? = null
    var lastScanTime: Long = 0L


    //  تابع کمکی برای دریافت اطلاعات کاربر
    fun getCurrentUser(): User {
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
        // Locale.US keeps ASCII digits whatever the device locale is. Month and day are not
        // zero-padded, and the hour uses the 24-hour clock.
        val incidentTime: String = SimpleDateFormat(
            "M/d/yyyy HH:mm:ss", Locale.US
        ).format(Date())
        // Missing user fields become fixed placeholder strings, so a report is always built even
        // before login data is loaded.
        val guardId = guardId.value ?: "بدون شناسه"
        val guardName = guardName.value ?: "نامشخص"
        val username = username.value ?: "نامشخص"
        val role = userRole.value ?: "نقش نامشخص"
        // With no known location, latitude and longitude are both sent as 0.0 and accuracy as 0,
        // so a 0,0 position means there was no fix.
        val latitude = location.value?.latitude ?: 0.0
        val longitude = location.value?.longitude ?: 0.0
        val accuracy = location.value?.accuracy ?: 0f
        val deviceId: String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val battery = getBatteryLevel(context)
        val signal = getNetworkType(context)
        val persianDate = getCurrentPersianDate()
        // This reads the clock separately from incidentTime and persianDate, so the three are
        // taken at slightly different moments.
        val persianDay = getPersianDayName(PersianDate())
        // resultDeliverer stays null unless the caller passes a deliveryStatus.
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
            signalStrength = signal,
            persianDate = persianDate,
            persianDayName = persianDay,
            shift = shift,
            resultDeliverer = deliveryStatus,
        )
    }


    // ------------------------------|بخش دریافت لوکیشن با GPS |--------------------------------------------
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    private var lastLocation: Location? = null
    private val locationHistory = mutableListOf<Location>()

    private var lastSuccessfulScanTime = 0L
    /**
     * The debounce window is 2000 ms, which is 2 seconds.
     */
    private val debounceDelayMillis = 2000L

    /**
     * Property initializers and init blocks run in declaration order, so the properties declared
     * below this block are not yet set when it runs. The pending-count load itself runs
     * asynchronously.
     */
    init {
        Log.d("LOGIN_DEBUG", "🧩 QrScannerViewModel: ViewModel با موفقیت مقداردهی اولیه شد.")
        updatePendingScanCount()
    }

    /**
     * Same pattern as above: callers read downloadUrl, and only this class writes it.
     */
    private val _downloadUrl = mutableStateOf("")
    val downloadUrl: State<String> = _downloadUrl

    // آدرس‌های API سرور
    private val mobileApiBaseUrl = "https://backend.example/api/"
    /**
     * The base URL ends with a slash, so each endpoint is built by plain concatenation.
     */
    private val appTrafficUrl = mobileApiBaseUrl + "app_traffic_reports.php"
    private val appAuthUrl = mobileApiBaseUrl + "app_auth.php"
    private val appQrReportUrl = mobileApiBaseUrl + "guard_scan_submit.php"
    private val appIncidentUrl = mobileApiBaseUrl + "app_incidents.php"
    private val appServiceUrl = mobileApiBaseUrl + "app_services.php"
    private val appCheckUrl = mobileApiBaseUrl + "app_check"
    private val appWellReportUrl = mobileApiBaseUrl + "app_well_reports.php"

    private val networkMutex = Mutex()
}

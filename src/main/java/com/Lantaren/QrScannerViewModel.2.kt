package com.Lantaren

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject

class QrScannerViewModel(private val context: Context) : ViewModel() {

    /**
     * The trailing slash lets endpoint names be appended directly.
     */
    private val mobileApiBaseUrl = "https://reports.example/warehouse/mobile/api/"
    private val appWellReportUrl = "${mobileApiBaseUrl}app_well_reports"
    private val appIncidentUrl = "${mobileApiBaseUrl}app_incidents"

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
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onComplete: () -> Unit
    ) {
        // The work is tied to viewModelScope, so it stops when the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // **چک کردن اتصال اینترنت**
                if (!checkInternetConnection()) {
                    withContext(Dispatchers.Main) {
                        // onComplete still runs on this early exit so the caller can reset its
                        // waiting state.
                        onError("اتصال اینترنت برقرار نیست")
                        onComplete()
                    }
                    return@launch
                }

                // Locale.US keeps the 14 digits (year, month, day, hour, minute, second) in ASCII
                // whatever the device locale is, so the id stays parseable.
                val timeStamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())
                // The random suffix is not zero-padded and has 1 to 6 digits, e.g. well_<14
                // digits>_4821. Two reports in the same second share an id only if both draw the
                // same number.
                val uniqueId = "well_${timeStamp}_${(0..999999).random()}"

                val jsonObject = JSONObject().apply {
                    put("report_type", "well_report")
                    put("report_id", uniqueId)
                    put("well1_status", well1Status)
                    put("well2_status", well2Status)
                    put("water_level_percent", waterLevel)
                    put("well1_description", well1Desc)
                    put("well2_description", well2Desc)
                    // An empty time becomes an explicit JSON null. org.json's put with a Kotlin
                    // null would drop the key instead.
                    put("well1_on_time", well1On.ifEmpty { JSONObject.NULL })
                    put("well1_off_time", well1Off.ifEmpty { JSONObject.NULL })
                    put("well2_on_time", well2On.ifEmpty { JSONObject.NULL })
                    put("well2_off_time", well2Off.ifEmpty { JSONObject.NULL })
                    put("shift", shift)
                    put("guard_id", guardId.value ?: "بدون شناسه")
                    put("username", username.value ?: "نامشخص")
                    put("role", userRole.value ?: "نقش نامشخص")
                    put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
                    put("persian_datetime", getCurrentPersianDate())
                    put("app_version", "")
                }

                // A new client is built per submission, with a 10 s connect limit and a 30 s read
                // limit.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build()

                val mediaType = "application/json; charset=utf-8".toMediaTypeOrNull()
                val body = RequestBody.create(mediaType, jsonObject.toString())

                val fullUrl = "${mobileApiBaseUrl}app_well_reports"

                val request = Request.Builder()
                    .url(appWellReportUrl)
                    .post(body)
                    .addHeader("X-App-Key", "YOUR_APP_KEY")
                    .addHeader("X-App-Version", "")
                    .build()

                // execute() blocks until the response or a timeout. That is allowed only because
                // this coroutine runs on Dispatchers.IO. Network failures throw and land in the
                // catch below.
                val response = client.newCall(request).execute()

                // Callbacks run on Main. On every path, including the early return and the catch,
                // exactly one of onSuccess or onError fires and is then followed by onComplete.
                withContext(Dispatchers.Main) {
                    // isSuccessful covers codes 200–299. Any other code, e.g. 500, is reported
                    // with its number.
                    if (response.isSuccessful) {
                        onSuccess()
                    } else {
                        onError("خطا در ارسال گزارش: ${response.code}")
                    }
                    onComplete()
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // e.message can be null, which yields the text "خطا: null".
                    onError("خطا: ${e.message}")
                    onComplete()
                }
            }
        }
    }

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
                    // An empty incidentTypes list is sent as [].
                    put("incident_types", JSONArray(report.incidentTypes))
                    put("description", report.description)
                    put("shift", report.shift)
                    put("timestamp", report.timestamp)
                    put("guard_id", report.guardId)
                    put("guard_name", report.guardName)
                    put("username", report.username)
                    put("role", report.role)
                    put("latitude", report.latitude)
                    put("longitude", report.longitude)
                    put("accuracy", report.accuracy)
                    put("device_id", report.device_id)
                    put("battery_level", report.battery_level)
                    put("network_type", report.network_type)
                    put("persian_datetime", report.persian_datetime)
                    put("persian_day_name", report.persian_day_name)
                    // JSONObject.NULL keeps "delivery_status" present as null when no status is
                    // given, rather than omitting the key.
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
}

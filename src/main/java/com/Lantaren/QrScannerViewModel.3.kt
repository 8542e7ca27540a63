package com.Lantaren

import android.content.Context
import android.util.Log
import androidx.compose.runtime.State
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class QrScannerViewModel : ViewModel() {

    /**
     * Must hold a value before submitServiceReport runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appServiceUrl: String
    lateinit var downloadUrl: State<String>
        private set
    /**
     * Must be assigned before either network method runs, since both read it.
     */
    internal lateinit var context: Context


    /**
     * All three callbacks run on the main thread. On a successful path, onComplete is left to the
     * helper that receives it.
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
                // Without a connection no payload is built and no request is sent.
                if (!checkInternetConnection()) {
                    withContext(Dispatchers.Main) {
                    noInternetReport(onError , onComplete)
                    }
                    return@launch
                }


                // The id has the form service_<yyyyMMddHHmmss local time>_<random 0..999999>. The
                // random suffix keeps two reports from the same second apart in most cases.
                val reportId = "service_${SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())}_${(0..999999).random()}"

                val jsonPayload = JSONObject().apply {
                    put("report_type", "service")
                    put("report_id", reportId)
                    put("streetName", streetName)
                    put("serviceType", serviceType)
                    put("description", description)
                    put("shift", shift)
                    // Uses the device's default time zone.
                    put("timestamp", SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.US).format(Date()))
                    put("persian_datetime", getCurrentPersianDate())
                    put("persian_day_name", getPersianDayName(PersianDate()))

                    put("username", username.value ?: "کاربر نامشخص")
                    put("role", userRole.value ?: "نقش نامشخص")
                    put("guardId", guardId.value ?: "بدون شناسه")
                    put("guardName", guardName.value ?: "نامشخص")
                    // Latitude, longitude and accuracy fall back to 0 when no location is known.
                    put("latitude", location.value?.latitude ?: 0.0)
                    put("longitude", location.value?.longitude ?: 0.0)
                    put("accuracy", location.value?.accuracy ?: 0.0f)

                    put("device_id", android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID))
                   put("battery_level", getBatteryLevel(context))
                   put("network_type", getNetworkType(context))
                   put("app_version", "")
                }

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

                // execute() blocks, which is why this coroutine runs on Dispatchers.IO.
                val response = client.newCall(request).execute()
                withContext(Dispatchers.Main) {
                    reportSuccess(response , onSuccess , onError , onComplete)
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    reportFailure(onError, e, onComplete)
                }
            }
        }
    }

    /**
     * Asks the server for the latest version at most once a week. The check time is saved only
     * when the installed version is up to date. An outdated install, or a failed request, checks
     * again on every call.
     */
    fun checkAppVersion() {
        viewModelScope.launch(Dispatchers.IO) {
            val lastCheckTime = getLastVersionCheckTime()
            // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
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

                val url = "https://script.google.com/macros/s/YOUR_SCRIPT_ID/exec?action=get_update_info"
                val request = Request.Builder()
                    .url(url)
                    .get()
                    .build()

                // null when the request did not finish within the timeout
                val response = withTimeoutOrNull(15000L) {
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

                if (!response.isSuccessful) {
                    Log.e("VERSION_CHECK", "❌ درخواست ورژن ناموفق بود. کد: ${response.code}")
                    response.close()
                    return@launch
                }

                val responseBody = response.body?.string() ?: ""
                Log.d("VERSION_CHECK", "✅ پاسخ سرور برای ورژن: $responseBody")

                // getString throws when a key is missing. The catch below then handles it, and the
                // check time stays unsaved.
                val json = JSONObject(responseBody)
                val latestVersion = json.getString("ورژن")
                val releaseNotes = json.getString("اطلاعیه")

                val serverLink = json.getString("لینک")
                val currentVersion = getCurrentAppVersion()


                // Only an installed version strictly older than the server's shows the dialog.
                if (compareVersions(currentVersion, latestVersion) < 0) {
                    Log.w("VERSION_CHECK", "⚠️ ورژن نصب شده ($currentVersion) قدیمی‌تر از ورژن مورد نیاز ($latestVersion) است.")
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(this@QrScannerViewModel, releaseNotes, serverLink)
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
     * Compares dot-separated versions part by part and returns -1, 0 or 1. A missing part counts
     * as 0, so "1.2" equals "1.2.0". A non-numeric part also counts as 0, so "1.2-beta" equals
     * "1.0". Parts compare as numbers, not text, so "1.10" is newer than "1.9".
     */
    private fun compareVersions(v1: String, v2: String): Int {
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
     * Falls back to "1.0.0" when versionName is null or the lookup throws.
     */
    private fun getCurrentAppVersion(): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Exception) {
            Log.e("VERSION_CHECK", "❌ خطا در خواندن ورژن اپ", e)
            "1.0.0"
        }
    }
}

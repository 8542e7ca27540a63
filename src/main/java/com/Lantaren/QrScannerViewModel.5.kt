package com.Lantaren

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class QrScannerViewModel(val context: Context) : ViewModel() {
    // وضعیت بارگذاری
    private val isLoading: MutableState<Boolean> = mutableStateOf(false)
    
    // قفل کردن دکمه ارسال گزارش
    val isReportButtonLocked: MutableState<Boolean> = mutableStateOf(false)

    // آدرس‌های API
    private val appAuthUrl = "https://api.example/api/mobile/check_mobile.php"
    private val appQrReportUrl = "https://api.example/api/mobile/shift_mobile.php"

    // ورود از طریق API موبایل
    fun loginWithMobileApi(username: String, password: String, onSuccess: (User, String) -> Unit, onError: (String) -> Unit) {
        // execute() blocks, so the whole call runs on the IO dispatcher and only the callbacks
        // switch to Main.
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

                if (response.isSuccessful) {
                    // An empty or missing body becomes "", which makes the JSONObject constructor
                    // throw; the outer catch then reports it through onError.
                    val responseBody = response.body?.string() ?: ""
                    val jsonResponse = JSONObject(responseBody)
                    // getString throws when "status" is absent, so a malformed reply also ends in
                    // onError with the exception message.
                    if (jsonResponse.getString("status") == "success") {
                        val userData = jsonResponse.getJSONObject("data").getJSONObject("user")
                        val appToken = jsonResponse.getJSONObject("data").getString("app_token")
                        val loggedInUser = User(
                            username = userData.getString("username"),
                            password = "", // رمز عبور از پاسخ نمی‌آید
                            role = userData.getString("role"),
                            guard_id = userData.getString("guard_id"),
                            guard_name = userData.getString("guard_name")
                        )
                        // ورود موفقیت‌آمیز
                        withContext(Dispatchers.Main) {
                            onSuccess(loggedInUser, appToken)
                        }
                    } else {
                        // ورود ناموفق
                        withContext(Dispatchers.Main) {
                            // optString yields an empty string when the server sends no "message".
                            onError(jsonResponse.optString("message"))
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // A non-2xx reply is reported as its code, e.g. "HTTP 500".
                        onError("HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onError(e.message ?: e.toString())
                }
            }
        }
    }

    // ارسال گزارش‌های ذخیره‌شده
    fun sendPendingScans() {
        // Set on the calling thread before the coroutine starts, so the button reads as locked
        // before any network work begins.
        isReportButtonLocked.value = true
        isLoading.value = true
        Log.d("QR_APP", "🔒 دکمه ارسال گزارش قفل شد. شروع فرآیند ارسال...")

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // ابتدا داده‌های ذخیره‌شده را چک کنیم
                val scansFromDatabase = getPendingScans()
                if (scansFromDatabase.isEmpty()) {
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
                var allSentSuccessfully = true

                // A failed item does not stop the loop; each payload is posted on its own, and the
                // flag only records that at least one of them failed.
                for (payload in scansFromDatabase) {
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
                    } catch (e: Exception) {
                        allSentSuccessfully = false
                        Log.e("QR_APP", "خطا در ارسال یک آیتم از داده‌های ذخیره شده", e)
                    }
                }

                withContext(Dispatchers.Main) {
                    if (allSentSuccessfully) {
                        // Reached only when every item got a 2xx response, so the count equals the
                        // full list size, e.g. 5 stored scans shows "5".
                        Toast.makeText(context, "${scansFromDatabase.size} گزارش ارسال شد", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "ارسال برخی گزارش‌ها ناموفق بود", Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                Log.e("QR_APP", "خطای غیرمنتظره در sendPendingScans", e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "خطا در ارسال گزارش‌ها", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on every exit, including the early returns for an empty list or no
                // connection, so the lock and loading flag are always cleared; the switch to Main
                // keeps these state writes on the UI thread.
                withContext(Dispatchers.Main) {
                    isLoading.value = false
                    isReportButtonLocked.value = false
                }
            }
        }
    }

}

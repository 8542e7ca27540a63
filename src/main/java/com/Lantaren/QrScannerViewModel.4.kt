package com.Lantaren

import android.content.Context
import android.provider.Settings
import android.util.Log
import androidx.core.content.edit
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class QrScannerViewModel(private val context: Context) : ViewModel() {

    private val mobileApiBaseUrl = com.Lantaren.BuildConfig.MOBILE_API_BASE_URL

    /**
     * این تابع اطلاعات کاربر (بدون رمز عبور) را به صورت غیر مسدود کننده در Background ذخیره می‌کند.
     */
    fun saveUserCredentialsLocally(user: User) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val sharedPrefs = context.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE)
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

    private fun getLastVersionCheckTime(): Long {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        return prefs.getLong("last_version_check_time", 0L)
    }

    private fun saveLastVersionCheckTime() {
        val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        prefs.edit { putLong("last_version_check_time", System.currentTimeMillis()) }
    }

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
                        .url("$mobileApiBaseUrl" +"app_users/list")
                        .post(requestBody)
                        .addHeader("X-App-Key", "YOUR_APP_KEY")
                        .addHeader("X-App-Version", "")
                        .build()

                Log.d("NETWORK_LOGIN", "درخواست ارسال شد به: $mobileApiBaseUrl" +"app_users/list")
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

}

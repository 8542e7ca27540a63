/*
 * Builds a visitor entry report from a scanned QR code and the current location, then POSTs it as
 * JSON to appTrafficUrl. A connectivity check comes first; after that the report is assembled from
 * the semicolon-separated QR text, the view model's user fields and device readings, and sent with
 * a blocking OkHttp call. Each outcome (no connection, any HTTP response, network failure or any
 * other exception) is passed to a handler or to onError inside Dispatchers.Main.
 */
package com.Lantaren

import android.location.Location
import android.provider.Settings
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import saman.zamani.persiandate.PersianDate
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every log line in this function uses this tag, so one filter shows the whole submission trace.
 */
private const val TAG = "TRAFFIC_DEBUG"

/*
 Traffic report submission for QrScannerViewModel
*/

suspend fun QrScannerViewModel.submitTrafficReport(
    qrData: String,
    loc: Location,
    onError: (String) -> Unit,
    onSuccess: () -> Unit
) {
    Log.d(TAG, "🚀 شروع submitTrafficReport")
    Log.d(TAG, "📊 QR Data: $qrData")
    Log.d(TAG, "📍 Location: Lat=${loc.latitude}, Lng=${loc.longitude}, Accuracy=${loc.accuracy}")

    // The outer try turns any exception from ID, JSON or helper work into an onError message, and
    // the finally block logs the end on every path, including the early return.
    try {
        if (!checkInternetConnection()) {
            Log.w(TAG, "⚠️ اینترنت قطع است")
            withContext(Dispatchers.Main) {
                trafficReportNoInternet(onError)
            }
            // Returning here sends nothing; the finally block still runs.
            return
        }

        val persianDate = PersianDate()
        // The last two digits of the Persian year plus zero-padded month and day give a six-digit
        // part, so the ID reads TRF-yyMMdd-NNNN; Locale.US keeps the digits ASCII.
        val datePart = persianDate.shYear.toString().takeLast(2) +
                String.format(Locale.US, "%02d", persianDate.shMonth) +
                String.format(Locale.US, "%02d", persianDate.shDay)
        // The range 1000..9999 always gives four digits, so IDs keep a fixed length.
        val randomNumber = (1000..9999).random()
        val recordId = "TRF-$datePart-$randomNumber"
        Log.d(TAG, "🆔 Record ID generated: $recordId")

        // For "A;123;456" this gives fullName "A", nationalCode "123" and phone "456", and missing
        // trailing fields become null. split always returns at least one element, so an empty
        // qrData yields an empty fullName rather than the fallback.
        val parts = qrData.split(";")
        val fullName = parts.getOrNull(0)?.trim() ?: "ناشناس"
        val nationalCode = parts.getOrNull(1)?.trim()
        val phone = parts.getOrNull(2)?.trim()
        Log.d(TAG, "👤 Full name: $fullName | National code: $nationalCode | Phone: $phone")

        // system_date, system_time and created_at all format this one Date, so they describe the
        // same instant.
        val now = Date()
        val systemDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        val systemTime = SimpleDateFormat("HH:mm:ss", Locale.US).format(now)

        val jsonData = JSONObject().apply {
            put("report_id", recordId)
            put("entry_type", "visitor")
            put("full_name", fullName)
            put("movement_type", "entry")
            put("system_date", systemDate)
            put("system_time", systemTime)
            put("qr_content", qrData)
            // JSONObject.NULL keeps the key in the payload with a JSON null value, where a Kotlin
            // null would not.
            put("national_code", nationalCode ?: JSONObject.NULL)
            put("phone", phone ?: JSONObject.NULL)
            put("username", username.value ?: "نامشخص")
            put("guard_name", guardName.value ?: "نامشخص")
            // guard_username takes the same value as username.
            put("guard_username", username.value ?: "نامشخص")
            put("role", userRole.value ?: "نامشخص")
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("is_mock_location", isLocationMocked(loc))
            // The coordinates are written a second time under these keys, so the payload carries
            // both key pairs.
            put("location_latitude", loc.latitude)
            put("location_longitude", loc.longitude)
            put("cardinal_direction", getCardinalDirection(loc.bearing))
            put("speed_mps", loc.speed)
            put("battery_level", getBatteryLevel(context))
            put("network_type", getNetworkType(context))
            put("qr_id", extractQrId(qrData))
            put("device_id", Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID))
            put("persian_datetime", getCurrentPersianDate())
            put("persian_day_name", getPersianDayName(persianDate))
            put("created_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now))
        }

        Log.d(TAG, "📤 JSON نهایی برای ارسال:\n$jsonData")

        // A new client is built on every call and shares no connection pool with other calls.
        val client = OkHttpClient()
        val requestBody = jsonData.toString().toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        val request = Request.Builder()
            .url(appTrafficUrl)
            .post(requestBody)
            .addHeader("X-App-Key", "YOUR_APP_KEY")
            .addHeader("Content-Type", "application/json")
            .build()

        Log.d(TAG, "📡 ارسال درخواست به: $appTrafficUrl")

        try {
            // execute() blocks the current thread. Only transport failures throw IOException; a
            // non-2xx status still goes to trafficReportResponse.
            val response = client.newCall(request).execute()
            Log.d(TAG, "✅ پاسخ دریافت شد. کد: ${response.code}")

            // A missing body is replaced by "{}" so the handler always gets a string.
            val responseBody = response.body?.string() ?: "{}"
            Log.d(TAG, "📄 بدنه پاسخ:\n$responseBody")

            withContext(Dispatchers.Main) {
                trafficReportResponse(response, responseBody, onSuccess, onError)
            }
        } catch (ioException: IOException) {
            Log.e(TAG, "💥 خطای شبکه در هنگام ارسال", ioException)
            withContext(Dispatchers.Main) {
                trafficReportFailure(ioException, onError)
            }
        }

    } catch (e: Exception) {
        // This path catches everything the IOException handler does not, such as failures while
        // building the JSON.
        Log.e(TAG, "🔥 خطای بحرانی در submitTrafficReport", e)
        withContext(Dispatchers.Main) {
            onError("خطای داخلی: ${e.message ?: "ناشناخته"}")
        }
    } finally {
        Log.d(TAG, "🔚 پایان submitTrafficReport")
    }
}

/*
 * Collects a manager's activity report from Compose form state, posts it as JSON to the mobile
 * API, and reports the outcome in a snackbar. Every field state is read into one map, along with a
 * generated report id, the user name and role, and timestamps. The map is sent on the IO
 * dispatcher through an OkHttp client built for this call. A 2xx reply clears the form, and each
 * handled outcome sets isSubmitting back to false.
 */
package com.Lantaren

import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun submitManagerReport(
    viewModel: QrScannerViewModel,
    snackbarHostState: SnackbarHostState,
    timeRange: MutableState<TimeRange>,
    correspondenceCount: MutableState<String>,
    correspondenceDescription: MutableState<String>,
    visitCount: MutableState<String>,
    visitDescription: MutableState<String>,
    meetingCount: MutableState<String>,
    meetingLocations: MutableState<String>,
    meetingTopics: MutableState<String>,
    meetingOutcomes: MutableState<String>,
    followupCount: MutableState<String>,
    inspectionCount: MutableState<String>,
    inspectedUnits: MutableState<String>,
    inspectionDescription: MutableState<String>,
    visitorCount: MutableState<String>,
    visitedUnits: MutableState<String>,
    missionDescription: MutableState<String>,
    leaveDescription: MutableState<String>,
    otherDescription: MutableState<String>,
    isSubmitting: MutableState<Boolean>
) {
    // The id joins a second-precision local timestamp with a random number from 0 to 999999, so
    // two submits in the same second rarely collide; the suffix is not zero-padded, so a draw of
    // 42 ends the id with "_42".
    val reportId = "manager_${SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(Date())}_${(0..999999).random()}"
    // A null user name or role in the view model falls back to a fixed label, so the JSON never
    // carries null for these keys.
    val username = viewModel.username.value ?: "نامشخص"
    val role = viewModel.userRole.value ?: "نامشخص"
    // Locale.US keeps the digits ASCII whatever the device locale is, and this one string is sent
    // as both "timestamp" and "date".
    val date = SimpleDateFormat("M/d/yyyy HH:mm:ss", Locale.US).format(Date())

    Log.d("ManagerReportScreen", "🔍 username: $username")
    Log.d("ManagerReportScreen", "🔍 role: $role")
    Log.d("ManagerReportScreen", "📅 date: $date")
    Log.d("ManagerReportScreen", "🆔 report_id: $reportId")

    // Counts go out as the raw text typed in the form, with no numeric check, so an empty field is
    // sent as an empty string.
    val data = mapOf(
        "report_id" to reportId,
        "entry_time" to timeRange.value.entryTime,
        "exit_time" to timeRange.value.exitTime,
        "duration_minutes" to timeRange.value.duration,
        "correspondence_count" to correspondenceCount.value,
        "correspondence_description" to correspondenceDescription.value,
        "visit_count" to visitCount.value,
        "visit_description" to visitDescription.value,
        "meeting_count" to meetingCount.value,
        "meeting_locations" to meetingLocations.value,
        "meeting_topics" to meetingTopics.value,
        "meeting_outcomes" to meetingOutcomes.value,
        "followup_count" to followupCount.value,
        "inspection_count" to inspectionCount.value,
        "inspected_units" to inspectedUnits.value,
        "inspection_description" to inspectionDescription.value,
        "visitor_count" to visitorCount.value,
        "visited_units" to visitedUnits.value,
        "mission_description" to missionDescription.value,
        "leave_description" to leaveDescription.value,
        "other_description" to otherDescription.value,
        "timestamp" to date,
        "date" to date,
        "sheetName" to "ManagerReport",
        "username" to username,
        "role" to role,
        "persian_datetime" to getCurrentPersianDate()
    )

    val json = JSONObject(data).toString()
    val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())

    val request = Request.Builder()
        .url(viewModel.mobileApiBaseUrl + "app_manager_report.php")
        .post(body)
        .addHeader("Content-Type", "application/json; charset=utf-8")
        .addHeader("X-App-Key", "YOUR_APP_KEY")
        .build()

    // A new client is built on every submit, with a 10-second connect limit and 30-second write
    // and read limits.
    val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    try {
        // Null when the call fails (timeout or no connection)
        val response = withContext(Dispatchers.IO) {
            try {
                // Any exception from execute, timeouts included, becomes null and is then treated
                // as a connection failure.
                client.newCall(request).execute()
            } catch (e: Exception) {
                null
            }
        }
        if (response == null) {
            snackbarHostState.showSnackbar("❌ تایم\u200cاوت یا قطعی ارتباط.")
            isSubmitting.value = false
            return
        }

        try {
            val code = response.code
            // Only a 2xx code counts as success, and only then are the fields reset to empty and
            // TimeRange to its default, so a rejected submit keeps the user's input for another
            // try.
            if (code in 200..299) {
                timeRange.value = TimeRange()
                correspondenceCount.value = ""
                correspondenceDescription.value = ""
                visitCount.value = ""
                visitDescription.value = ""
                meetingCount.value = ""
                meetingLocations.value = ""
                meetingTopics.value = ""
                meetingOutcomes.value = ""
                followupCount.value = ""
                inspectionCount.value = ""
                inspectedUnits.value = ""
                inspectionDescription.value = ""
                visitorCount.value = ""
                visitedUnits.value = ""
                missionDescription.value = ""
                leaveDescription.value = ""
                otherDescription.value = ""
                snackbarHostState.showSnackbar("✅ گزارش مدیریتی با موفقیت ثبت شد.")
            } else {
                // The body is read only on the error path, and only for logging; the read is
                // network I/O, so it runs on the IO dispatcher.
                val message = withContext(Dispatchers.IO) { response.body?.string() } ?: "بدون پیام"
                Log.e("ManagerReportScreen", "❌ کد خطا: $code, پیام: $message")
                snackbarHostState.showSnackbar("❌ ثبت گزارش ناموفق. کد: $code")
            }
        } catch (e: Exception) {
            Log.e("ManagerReportScreen", "🔥 خطای پردازش پاسخ", e)
            snackbarHostState.showSnackbar("❌ خطای پردازش پاسخ.")
        } finally {
            // Closing in finally releases the connection on every branch, including when
            // showSnackbar or reading the body throws.
            response.close()
            isSubmitting.value = false
        }
    } catch (e: Exception) {
        // This outer catch handles exceptions raised outside the inner block, such as one from the
        // snackbar in the null-response branch.
        Log.e("ManagerReportScreen", "🔥 خطای کلی", e)
        snackbarHostState.showSnackbar("❌ خطای غیرمنتظره.")
        isSubmitting.value = false
    }
}

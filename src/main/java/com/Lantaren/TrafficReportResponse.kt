/*
 * Decides the outcome of a traffic submission from the HTTP status and an already-read body
 * string, and logs each branch under one debug tag. A 2xx reply whose JSON status is "success"
 * succeeds. Any other parsable JSON fails with its message. A 2xx body that throws JSONException
 * is still treated as success.
 */
package com.Lantaren

import android.util.Log

import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

suspend fun trafficReportResponse(
    response: Response,
    responseBody: String?,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
) {
    if (response.isSuccessful) {
        try {
            val resJson = JSONObject(responseBody)
            if (resJson.optString("status") == "success") {
                Log.d("TRAFFIC_DEBUG", "✅ ثبت تردد موفقیت‌آمیز بود")
                onSuccess()
            } else {
                // The fallback text is used when the message key is absent.
                val msg = resJson.optString("message", "خطای نامشخص از سرور")
                Log.w("TRAFFIC_DEBUG", "❌ سرور خطای منطقی داد: $msg")
                onError("سرور گفت: $msg")
            }
        } catch (e: JSONException) {
            Log.w("TRAFFIC_DEBUG", "⚠️ پاسخ سرور JSON معتبری نبود، اما کد 200 بود → فرض موفقیت")
            onSuccess()
        }
    } else {
        Log.e("TRAFFIC_DEBUG", "❌ کد پاسخ خطا: ${response.code}")
        Log.e("TRAFFIC_DEBUG", "📄 بدنه خطا: $responseBody")
        onError("خطا ${response.code}: ${responseBody ?: response.message}")
    }
}

package com.Lantaren

import okhttp3.Response

import org.json.JSONObject

suspend fun incidentReportResponse(
    response: Response,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onComplete: () -> Unit,
) {
    if (response.isSuccessful) {
        val responseBody = response.body?.string() ?: ""
        try {
            val jsonResponse = JSONObject(responseBody)
            // A missing status or message key reads as empty, so such a reply takes the error
            // branch; only an empty or non-JSON body ends in the catch as success.
            if (jsonResponse.optString("status") == "success") {
                onSuccess()
            } else {
                onError("خطا از سرور: ${jsonResponse.optString("message")}")
            }
        } catch (e: Exception) {
            // A successful response that is not valid JSON still counts as success
            onSuccess()
        }
    } else {
        onError("خطا در ارسال به سرور: ${response.code}")
    }
    // onComplete runs after every branch, including the error ones.
    onComplete()
}

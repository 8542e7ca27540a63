/*
 * Maps an HTTP response to onSuccess or onError by status code alone, never reading the body.
 */
package com.Lantaren

import okhttp3.Response

suspend fun serviceReportResponse(
    response: Response,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onComplete: () -> Unit,
) {
    if (response.isSuccessful) {
        onSuccess()
    } else {
        onError("خطا در ارسال: ${response.code}")
    }
    // Runs once after either branch.
    onComplete()
}

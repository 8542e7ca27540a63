/*
 * Routes an OkHttp response to onSuccess for 2xx codes, otherwise to onError with the status code,
 * then always calls onComplete.
 */
package com.Lantaren

import okhttp3.Response

internal fun sendWellReportResult(response: Response, onSuccess: () -> Unit, onError: (String) -> Unit, onComplete: () -> Unit) {
    if (response.isSuccessful) onSuccess() else onError("خطا در ارسال: ${response.code}")
    onComplete()
}

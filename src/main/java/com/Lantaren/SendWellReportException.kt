/*
 * Sends an unexpected-error message with the exception text, or a fallback word when it is null,
 * then calls onComplete.
 */
package com.Lantaren

internal fun sendWellReportException(onError: (String) -> Unit, e: Exception, onComplete: () -> Unit) {
    onError("خطای غیرمنتظره: ${e.message ?: "ناشناخته"}")
    onComplete()
}

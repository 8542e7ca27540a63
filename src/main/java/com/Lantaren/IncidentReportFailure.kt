/*
 * Reports an unexpected exception through onError with its message, then calls onComplete.
 */
package com.Lantaren

suspend fun incidentReportFailure(
    e: Exception,
    onError: (String) -> Unit,
    onComplete: () -> Unit,
) {
    onError("خطای غیرمنتظره: ${e.message ?: "ناشناخته"}")
    onComplete()
}

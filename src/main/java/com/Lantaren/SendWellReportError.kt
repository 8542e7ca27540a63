/*
 * Sends a fixed internet-off message to onError, then calls onComplete.
 */
package com.Lantaren

internal fun sendWellReportError(onError: (String) -> Unit, onComplete: () -> Unit) {
    onError("لطفاً اینترنت خود را روشن کنید.")
    onComplete()
}

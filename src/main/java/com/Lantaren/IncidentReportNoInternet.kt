/*
 * Reports missing connectivity through onError with a fixed message, then calls onComplete.
 */
package com.Lantaren

suspend fun incidentReportNoInternet(
    onError: (String) -> Unit,
    onComplete: () -> Unit,
) {
    onError("لطفاً اینترنت خود را روشن کنید.")
    onComplete()
}

/*
 * Reports missing connectivity through onError only; no completion callback is taken.
 */
package com.Lantaren

suspend fun trafficReportNoInternet(
    onError: (String) -> Unit,
) {
    onError("اینترنت را روشن کنید.")
}

/*
 * Forwards an IOException's message to onError; no completion callback is called here.
 */
package com.Lantaren

import java.io.IOException

suspend fun trafficReportFailure(
    e: IOException,
    onError: (String) -> Unit,
) {
    onError("خطای شبکه: ${e.message ?: "ناشناخته"}")
}

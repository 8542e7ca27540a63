package com.Lantaren

/**
 * Wrapper that handles state updates for showing the force-update dialog.
 * Sets the dialog message and URL and makes the dialog visible.
 */
internal class ShowForceUpdateDialog(
    private val model: QrScannerViewModel,
    private val message: String,
    private val downloadUrl: String
) {
    fun run() {
        model._updateMessage.value = message
        model._updateDownloadUrl.value = downloadUrl
        // Message and URL are set before the visibility flag, so the dialog never appears with
        // stale values.
        model.showForceUpdateDialog.value = true
    }
}

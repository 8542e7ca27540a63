/*
 * Writes count into the view model's pendingScanCount state, replacing the previous value.
 */
package com.Lantaren

internal fun setPendingScanCount(model: QrScannerViewModel, count: Int) {
    model.pendingScanCount.value = count
}

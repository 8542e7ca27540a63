/*
 * Resets the shared entry time picker flag to false whenever the disposable effect returning this
 * result is disposed.
 */
package com.Lantaren

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class EntryTimePickerDisposable(
    private val showEntryTimePicker: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        showEntryTimePicker.value = false
    }
}

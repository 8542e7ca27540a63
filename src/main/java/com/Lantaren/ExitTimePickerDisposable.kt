/*
 * Resets the shared exit time picker flag to false whenever the disposable effect returning this
 * result is disposed.
 */
package com.Lantaren

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ExitTimePickerDisposable(
    private val showExitTimePicker: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        showExitTimePicker.value = false
    }
}

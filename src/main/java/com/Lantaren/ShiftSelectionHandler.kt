package com.Lantaren

import androidx.compose.runtime.MutableState

// Stores the chosen shift, or an empty string when none is given
class ShiftSelectionHandler(
    private val selectedShift: MutableState<String>,
) : (String?) -> Unit {
    /**
     * Null maps to an empty string, so the state never holds null.
     */
    override fun invoke(shift: String?) {
        selectedShift.value = shift ?: ""
    }
}

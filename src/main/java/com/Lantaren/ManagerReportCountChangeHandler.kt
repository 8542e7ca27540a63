/*
 * Stores each text change it is given into the shared count state.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

internal class ManagerReportCountChangeHandler(
    private val countState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        countState.value = text
    }

}

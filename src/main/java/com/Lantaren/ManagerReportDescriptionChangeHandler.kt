/*
 * Copies each description text change it receives into the shared description state.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

internal class ManagerReportDescriptionChangeHandler(
    private val descriptionState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        descriptionState.value = text
    }

}

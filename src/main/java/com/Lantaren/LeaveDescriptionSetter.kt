/*
 * Function object that stores each received string into the shared leave description state.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

private class LeaveDescriptionSetter(
    private val leaveDescription: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        leaveDescription.value = value
    }
}

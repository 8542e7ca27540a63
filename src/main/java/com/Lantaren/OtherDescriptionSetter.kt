/*
 * Stores each received string as the new value of the other description state.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

private class OtherDescriptionSetter(
    private val otherDescription: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        otherDescription.value = value
    }
}

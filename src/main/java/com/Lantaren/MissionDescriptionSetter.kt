/*
 * Replaces the shared mission description state with every string it is called with.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

private class MissionDescriptionSetter(
    private val missionDescription: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        missionDescription.value = value
    }
}

package com.Lantaren

import androidx.compose.runtime.MutableState

/**
 * Stores each edit unchanged, including empty text, with no length limit.
 */
internal class ManagerReportDescriptionChangeHandler(
    private val correspondenceDescription: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        correspondenceDescription.value = it
    }

}

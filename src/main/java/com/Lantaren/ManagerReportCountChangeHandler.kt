package com.Lantaren

import androidx.compose.runtime.MutableState

/**
 * Stores each edit unchanged with no digit check, so empty or non-numeric text is kept.
 */
internal class ManagerReportCountChangeHandler(
    private val correspondenceCount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        correspondenceCount.value = it
    }

}

/*
 * Keeps the visitor count as unparsed text, so each received string replaces the shared state.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

private class VisitorCountSetter(
    private val visitorCount: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        visitorCount.value = value
    }
}

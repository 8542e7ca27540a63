/*
 * Overwrites the shared visited units state with each string it is invoked with.
 */
package com.Lantaren

import androidx.compose.runtime.MutableState

private class VisitedUnitsSetter(
    private val visitedUnits: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        visitedUnits.value = value
    }
}

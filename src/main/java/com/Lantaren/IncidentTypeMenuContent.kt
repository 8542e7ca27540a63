/*
 * Renders the items of a multi-select dropdown for incident types, to be invoked inside a menu's
 * column scope. One item per type toggles that type in or out of the shared selection list, with a
 * check icon marking selected ones. A following item selects or clears all, and a last item closes
 * the menu by setting the shared expanded flag to false. The selection list and the flag come from
 * the caller and are changed only by these clicks, so their snapshot state drives recomposition.
 */
package com.Lantaren

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BorderColor
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

class IncidentTypeMenuContent(
    private val allIncidentTypes: List<String>,
    private val selectedIncidentTypes: SnapshotStateList<String>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        for (incidentType in allIncidentTypes) {
            DropdownMenuItem(
                text = {
                    Row {
                        // Membership is read during composition, so the icon updates whenever the
                        // snapshot list changes.
                        if (selectedIncidentTypes.contains(incidentType)) {
                            Icon(Icons.Default.Check, contentDescription = "Selected", Modifier.size(16.dp))
                        } else {
                            Icon(Icons.Default.BorderColor, contentDescription = null, Modifier.size(16.dp))
                        }
                        Text(incidentType)
                    }
                },
                // The click handler is only rebuilt when the incident type changes
                onClick = remember(incidentType) {
                    {
                        // Toggle: a type already in the list is removed, otherwise appended at the
                        // end.
                        if (selectedIncidentTypes.contains(incidentType)) {
                            selectedIncidentTypes.remove(incidentType)
                        } else {
                            selectedIncidentTypes.add(incidentType)
                        }
                    }
                }
            )
        }
        // Full selection is judged by size alone: with 3 types all selected, size 3 equals 3, so
        // the label reads deselect-all and a click clears the list.
        DropdownMenuItem(
            text = {
                Text(stringResource(if (selectedIncidentTypes.size == allIncidentTypes.size) R.string.deselect_all else R.string.select_all))
            },
            onClick = {
                if (selectedIncidentTypes.size == allIncidentTypes.size) {
                    selectedIncidentTypes.clear()
                } else {
                    // Clearing first means filling from a partial selection yields each type once
                    // rather than repeating those already chosen.
                    selectedIncidentTypes.clear()
                    selectedIncidentTypes.addAll(allIncidentTypes)
                }
            }
        )
        // Only closes the menu; the selection is left as it is.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.done)) },
            onClick = remember { { expanded.value = false } }
        )
    }
}

/*
 * Renders a card body showing the entry time, exit time and presence duration held in a shared
 * TimeRange state. Both time fields are read-only, so their text changes only when something that
 * holds timeRange writes a new value. Reading timeRange.value during composition makes this
 * content recompose on each such write. The two picker-visibility flags are not read here; they
 * are handed to the trailing-icon objects.
 */
package com.Lantaren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * All three states come from the caller and are passed by reference, so the icons receive the same
 * state objects the caller holds.
 */
internal class ManagerReportTimeCardContent(
    private val timeRange: MutableState<TimeRange>,
    private val showEntryTimePicker: MutableState<Boolean>,
    private val showExitTimePicker: MutableState<Boolean>,
) {

    /**
     * This is a member extension on ColumnScope, so it can only be called where both this object
     * and a ColumnScope are receivers in scope, such as inside with(...) within a Column block.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "⏰ ساعت ورود و خروج و مدت زمان حضور",
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontWeight = FontWeight.SemiBold
                )
            )

            // Reading timeRange.value here subscribes this composition to that state, so a new
            // TimeRange redraws the field.
            val entryTime = timeRange.value.entryTime

            // readOnly blocks keyboard edits, so the shown text follows timeRange alone. The entry
            // picker flag goes to the trailing icon rather than being checked here.
            OutlinedTextField(
                value = entryTime,
                onValueChange = ManagerReportEntryValueChange(),
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium,
                label = { Text("ساعت ورود") },
                placeholder = { Text("HH:mm") },
                trailingIcon = ManagerReportEntryTrailingIcon(showEntryTimePicker),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
            Spacer(Modifier.height(12.dp))
            val exitTime = timeRange.value.exitTime
            // Mirrors the entry field but gets the exit picker flag, so the two pickers have
            // separate visibility states.
            OutlinedTextField(
                value = exitTime,
                onValueChange = ManagerReportExitValueChange(),
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium,
                label = { Text("ساعت خروج") },
                placeholder = { Text("HH:mm") },
                trailingIcon = ManagerReportExitTrailingIcon(showExitTimePicker),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
            Spacer(Modifier.height(12.dp))
            // duration is inserted into the label through string templating, so it appears however
            // TimeRange represents it; nothing is computed here.
            val duration = timeRange.value.duration
            Text(
                text = "⏱ مدت زمان حضور: $duration",
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }

}

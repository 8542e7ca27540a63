/*
 * Supplies pieces for the report's time fields. The value-change callbacks throw typed text away
 * so the shown time can only come from the pickers, and the trailing clock icons open a picker by
 * setting a Boolean state that the caller owns.
 */
package com.Lantaren

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The entry field is read-only: typed text is dropped and only the entry picker writes the time.
 */
internal class ManagerReportEntryValueChange : (String) -> Unit {
    /**
     * The call returns Unit without touching any state, so the field keeps showing its bound value
     * whatever is typed.
     */
    override fun invoke(text: String) = Unit
}

/**
 * The exit field is read-only: typed text is dropped and only the exit picker writes the time.
 */
internal class ManagerReportExitValueChange : (String) -> Unit {
    override fun invoke(text: String) = Unit
}

/**
 * Clock icon of the entry field; a tap raises the flag that opens the entry TimePickerDialog.
 */
internal fun ManagerReportEntryTrailingIcon(showEntryTimePicker: MutableState<Boolean>): @Composable () -> Unit = {
    IconButton(onClick = { showEntryTimePicker.value = true }) {
        // The tap only sets the flag to true. Nothing here sets it back to false, so whoever
        // closes the picker has to reset it.
        Icon(Icons.Default.Schedule, contentDescription = "انتخاب ساعت ورود")
    }
}

/**
 * Clock icon of the exit field; a tap raises the flag that opens the exit TimePickerDialog.
 */
internal fun ManagerReportExitTrailingIcon(showExitTimePicker: MutableState<Boolean>): @Composable () -> Unit = {
    IconButton(onClick = { showExitTimePicker.value = true }) {
        Icon(Icons.Default.Schedule, contentDescription = "انتخاب ساعت خروج")
    }
}

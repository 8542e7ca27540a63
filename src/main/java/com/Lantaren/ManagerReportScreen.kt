/*
 * Builds a right-to-left report form screen that keeps every form field as a remembered Compose
 * state, lets the user pick entry and exit times from Android time picker dialogs, and derives the
 * worked duration from them. The same state objects are passed both to ManagerReportContent and to
 * submitManagerReport, so both work on one set of values. A QrScannerViewModel receives the user's
 * name and role. SubmitButton is a full-width button that shows a spinner and disables itself
 * while a submission is in flight.
 */
package com.Lantaren

import android.app.TimePickerDialog
import android.util.Log
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Owns all form state, so any edit recomposes this function. Two show-picker flags open Android
 * dialogs that sit outside the Scaffold's layout.
 */
@Composable
fun ManagerReportScreen(
    navController: NavController,
    themeViewModel: ThemeViewModel,
    userName: String,
    userRole: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The factory lambda runs only when no QrScannerViewModel is stored yet for this owner, so the
    // instance and the context it was given survive recomposition.
    val qrScannerViewModel: QrScannerViewModel = viewModel { QrScannerViewModel(context) }

    // مقداردهی اولیه مستقیم اطلاعات کاربر
    LaunchedEffect(userName, userRole) {
        // The effect is keyed on userName and userRole, so the view model is updated again if the
        // caller passes different values. It runs after the first composition, so the first frame
        // is composed before these are set.
        qrScannerViewModel.username.value = userName
        qrScannerViewModel.userRole.value = userRole
        Log.d("MANAGER_REPORT", "اطلاعات کاربر دریافت و تنظیم شد: نام=$userName, نقش=$userRole")
    }

    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val snackbarHostState = remember { SnackbarHostState() }
    // Guards against double submission. Nothing in this file sets it back to false; the state
    // object is handed to submitManagerReport.
    val isSubmitting = remember { mutableStateOf(false) }
    // Holds entryTime, exitTime and duration as text, and duration is written by the effect below
    // from the other two.
    val timeRange = remember { mutableStateOf(TimeRange()) }
    val correspondenceCount = remember { mutableStateOf("") }
    val correspondenceDescription = remember { mutableStateOf("") }
    val visitCount = remember { mutableStateOf("") }
    val visitDescription = remember { mutableStateOf("") }
    val meetingCount = remember { mutableStateOf("") }
    val meetingLocations = remember { mutableStateOf("") }
    val meetingTopics = remember { mutableStateOf("") }
    val meetingOutcomes = remember { mutableStateOf("") }
    val followupCount = remember { mutableStateOf("") }
    val inspectionCount = remember { mutableStateOf("") }
    val inspectedUnits = remember { mutableStateOf("") }
    val inspectionDescription = remember { mutableStateOf("") }
    val visitorCount = remember { mutableStateOf("") }
    val visitedUnits = remember { mutableStateOf("") }
    val missionDescription = remember { mutableStateOf("") }
    val leaveDescription = remember { mutableStateOf("") }
    val otherDescription = remember { mutableStateOf("") }

    // Setting either flag to true makes the matching block at the end of this function show a
    // dialog.
    val showEntryTimePicker = remember { mutableStateOf(false) }
    val showExitTimePicker = remember { mutableStateOf(false) }

    // Recompute the duration whenever entry or exit time changes; exit before entry wraps past midnight
    LaunchedEffect(timeRange.value.entryTime, timeRange.value.exitTime) {
        val entryMinutes = timeStringToMinutes(timeRange.value.entryTime)
        val exitMinutes = timeStringToMinutes(timeRange.value.exitTime)
        if (entryMinutes != null && exitMinutes != null) {
            // Worked case: entry 22:30 is 1350 minutes and exit 01:15 is 75, so exit is before
            // entry and the duration is 1440 - 1350 + 75 = 165 minutes. Equal times give 0. The
            // write below changes only duration, which is not a key, so it does not restart this
            // effect.
            val durationMinutes = if (exitMinutes >= entryMinutes) {
                exitMinutes - entryMinutes
            } else {
                (24 * 60) - entryMinutes + exitMinutes
            }
            timeRange.value = timeRange.value.copy(duration = minutesToTimeString(durationMinutes))
        } else {
            // If either time fails to parse, for example an unset field, the duration falls back
            // to "00:00" instead of keeping a stale value.
            timeRange.value = timeRange.value.copy(duration = "00:00")
        }
    }

    // The check and the set both run on the main thread before the coroutine starts, so a second
    // tap in between sees true and is ignored.
    val submitReport: () -> Unit = {
        if (!isSubmitting.value) {
            isSubmitting.value = true

            // استفاده از coroutineScope برای اجرای عملیات ارسال
            coroutineScope.launch(Dispatchers.Main) {
                // The scope comes from rememberCoroutineScope, so leaving this screen cancels a
                // submission that is still running.
                submitManagerReport(
                    viewModel = qrScannerViewModel,
                    snackbarHostState = snackbarHostState,
                    timeRange = timeRange,
                    correspondenceCount = correspondenceCount,
                    correspondenceDescription = correspondenceDescription,
                    visitCount = visitCount,
                    visitDescription = visitDescription,
                    meetingCount = meetingCount,
                    meetingLocations = meetingLocations,
                    meetingTopics = meetingTopics,
                    meetingOutcomes = meetingOutcomes,
                    followupCount = followupCount,
                    inspectionCount = inspectionCount,
                    inspectedUnits = inspectedUnits,
                    inspectionDescription = inspectionDescription,
                    visitorCount = visitorCount,
                    visitedUnits = visitedUnits,
                    missionDescription = missionDescription,
                    leaveDescription = leaveDescription,
                    otherDescription = otherDescription,
                    isSubmitting = isSubmitting
                )
            }
        }
    }

    // Forces right-to-left layout for the whole form regardless of the device locale, including
    // the snackbar host inside the Scaffold.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { paddingValues ->
            ManagerReportContent(
                paddingValues = paddingValues,
                modifier = modifier,
                scrollState = scrollState,
                submitReport = submitReport,
                isSubmitting = isSubmitting,
                navController = navController,
                timeRange = timeRange,
                showEntryTimePicker = showEntryTimePicker,
                showExitTimePicker = showExitTimePicker,
                correspondenceCount = correspondenceCount,
                correspondenceDescription = correspondenceDescription,
                visitCount = visitCount,
                visitDescription = visitDescription,
                meetingCount = meetingCount,
                meetingLocations = meetingLocations,
                meetingTopics = meetingTopics,
                meetingOutcomes = meetingOutcomes,
                followupCount = followupCount,
                inspectionCount = inspectionCount,
                inspectedUnits = inspectedUnits,
                inspectionDescription = inspectionDescription,
                visitorCount = visitorCount,
                visitedUnits = visitedUnits,
                missionDescription = missionDescription,
                leaveDescription = leaveDescription,
                otherDescription = otherDescription
            )
        }
    }

    if (showEntryTimePicker.value) {
        // Takes the picker's start position from the stored "HH:mm" text. "08:30" gives 8 and 30,
        // while an empty or malformed value falls back to 0 for that part.
        val initialHour = timeRange.value.entryTime.split(":").getOrNull(0)?.toIntOrNull() ?: 0
        val initialMinute = timeRange.value.entryTime.split(":").getOrNull(1)?.toIntOrNull() ?: 0

        // SideEffect runs after this composition is applied, so the dialog is created and shown
        // outside the composable body itself.
        SideEffect {
            // The dialog is built in 24-hour mode. Formatting with Locale.US and %02d gives fixed
            // Latin digits, so 7 and 5 become "07:05", the form that the split above and the
            // duration effect read.
            val timePicker = TimePickerDialog(
                context,
                android.R.style.Theme_Holo_Light_Dialog,
                { _, hour, minute ->
                    val newTime = String.format(Locale.US, "%02d:%02d", hour, minute)
                    timeRange.value = timeRange.value.copy(entryTime = newTime)
                    // Clearing the flag removes this block from composition, which triggers the
                    // onDispose below.
                    showEntryTimePicker.value = false
                },
                initialHour,
                initialMinute,
                true
            )

            timePicker.setTitle("ساعت ورود را انتخاب کنید")
            // Closing it without a choice (back, outside) clears the flag too, so the icon opens
            // it again.
            timePicker.setOnDismissListener { showEntryTimePicker.value = false }
            timePicker.show()
        }

        // Keyed on Unit, so it is registered once each time the picker block enters composition.
        // When the block leaves (flag cleared or screen disposed), it resets the flag, so
        // returning to the screen does not reopen the dialog.
        DisposableEffect(Unit) {
            onDispose {
                showEntryTimePicker.value = false
            }
        }
    }

    // Mirrors the entry picker but reads and writes exitTime. A new exit time restarts the
    // duration effect in the same way.
    if (showExitTimePicker.value) {
        val initialHour = timeRange.value.exitTime.split(":").getOrNull(0)?.toIntOrNull() ?: 0
        val initialMinute = timeRange.value.exitTime.split(":").getOrNull(1)?.toIntOrNull() ?: 0

        SideEffect {
            val timePicker = TimePickerDialog(
                context,
                android.R.style.Theme_Holo_Light_Dialog,
                { _, hour, minute ->
                    val newTime = String.format(Locale.US, "%02d:%02d", hour, minute)
                    timeRange.value = timeRange.value.copy(exitTime = newTime)
                    showExitTimePicker.value = false
                },
                initialHour,
                initialMinute,
                true
            )

            timePicker.setTitle("ساعت خروج را انتخاب کنید")
            // The listener also fires when the dialog closes after a time is set; clearing a flag
            // that is already false changes nothing.
            timePicker.setOnDismissListener { showExitTimePicker.value = false }
            timePicker.show()
        }

        DisposableEffect(Unit) {
            onDispose {
                showExitTimePicker.value = false
            }
        }
    }
}

/**
 * A full-width 56 dp button that is disabled while isLoading is true, so taps during a submission
 * never reach onClick. While loading, it swaps its label for a sending message next to a small
 * spinner.
 */
@Composable
fun SubmitButton(
    onClick: () -> Unit,
    text: String,
    isLoading: Boolean,
    modifier: Modifier = Modifier
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        enabled = !isLoading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary,
            contentColor = MaterialTheme.colorScheme.onPrimary
        )
    ) {
        if (isLoading) {
            // The spinner uses onPrimary so it stays visible on the primary container colour, and
            // the 8 dp spacer separates it from the text.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onPrimary
            )
            Spacer(modifier = Modifier.width(8.dp))
        }

        Text(
            text = if (isLoading) "در حال ارسال..." else text,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
        )
    }
}

/*
 * Builds a right-to-left Compose form for a report on two wells and sends it through
 * QrScannerViewModel. WellInfoScreen owns all the form state: two WellInfo values, a water level
 * from 0 to 100, a shift string, a general description and a submitting flag. It passes that state
 * down to stateless cards, which report edits back through callbacks that replace whole values.
 * WellStatusCard keeps its own dialog flags and works out a run duration from the on and off times
 * using timeStringToMinutes. On submit the screen checks that a shift was chosen, locks the
 * button, hands every field to submitWellReport, restores the starting values on success and
 * reports each outcome in a snackbar.
 */
package com.Lantaren

import android.app.TimePickerDialog
import android.util.Log
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Main screen for recording water well information.
 *
 * This screen allows users to record and report the status of two water wells,
 * including on/off times, descriptions, water level, and shift selection.
 *
 * @param navController Navigation controller for handling screen transitions.
 * @param themeViewModel ViewModel managing the app's theme.
 * @param userName Name of the currently logged-in user.
 * @param userRole Role of the user.
 * @param modifier Optional modifier for customizing layout.
 */
@Composable
fun WellInfoScreen(
    navController: NavController,
    themeViewModel: ThemeViewModel,
    userName: String,
    userRole: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The factory lambda runs only when the current ViewModelStoreOwner holds no
    // QrScannerViewModel yet; later recompositions get the same instance back instead of building
    // a new one.
    val qrScannerViewModel: QrScannerViewModel = viewModel {
        QrScannerViewModel(context)
    }

    // Keyed on both arguments, so it runs once on first composition and again only when navigation
    // passes a different name or role. It writes them into the ViewModel's username and userRole
    // holders and logs them under the WELL_INFO tag.
    LaunchedEffect(userName, userRole) {
        qrScannerViewModel.username.value = userName
        qrScannerViewModel.userRole.value = userRole
        Log.d("WELL_INFO", "اطلاعات کاربر از ناوبری دریافت و در ViewModel تنظیم شد: نام=$userName, نقش=$userRole")
    }

    // This scope is tied to this composition and is used for the snackbar launches below, because
    // showSnackbar suspends until the message is dismissed or times out; leaving the screen
    // cancels any pending message.
    val coroutineScope: CoroutineScope = rememberCoroutineScope()
    val scrollState: ScrollState = rememberScrollState()

    // Each well is one immutable WellInfo held in a state, and every edit below replaces the whole
    // value, which is what recomposes its card. The success reset in submitReport uses these same
    // constructor arguments again.
    val well1 = remember { mutableStateOf(WellInfo("چاه شماره ۱", "انتخاب کنید", "", "", "")) }
    val well2 = remember { mutableStateOf(WellInfo("چاه شماره ۲", "انتخاب کنید", "", "", "")) }
    // Starts at 75 and goes back to 75 after a successful submit; WaterLevelCard only produces
    // whole values from 0 to 100.
    var waterLevel by remember { mutableStateOf(75) }
    var generalDescription by remember { mutableStateOf("") }
    var isSubmitting by remember { mutableStateOf(false) }
    // Remembered so the same host survives recomposition; the Scaffold below renders whatever
    // submitReport shows through it.
    val snackbarHostState = remember { SnackbarHostState() }
    // An empty string means no shift has been chosen, and submitReport refuses to send while it is
    // empty.
    var selectedShift by remember { mutableStateOf("") }

    // Submit the report with current well states and form data
    fun submitReport() {
        // This check runs before isSubmitting is set, so a missing shift only shows a short
        // snackbar and leaves the button usable.
        if (selectedShift.isEmpty()) {
            coroutineScope.launch {
                snackbarHostState.showSnackbar(
                    message = "لطفاً یک شیفت را انتخاب کنید",
                    duration = SnackbarDuration.Short
                )
            }
            return
        }
        // This stays true until onComplete runs. While it is true the button is disabled and shows
        // a spinner, so a second tap cannot start another submission.
        isSubmitting = true
        // Every value is read from the current state at tap time. onSuccess and onError each only
        // change form state or queue a snackbar, and clearing isSubmitting depends entirely on
        // onComplete being invoked.
        qrScannerViewModel.submitWellReport(
            well1Status = well1.value.status,
            well2Status = well2.value.status,
            waterLevel = waterLevel,
            well1Desc = well1.value.description,
            well2Desc = well2.value.description,
            well1On = well1.value.onTime,
            well1Off = well1.value.offTime,
            well2On = well2.value.onTime,
            well2Off = well2.value.offTime,
            shift = selectedShift,
            generalDesc = generalDescription,
            onSuccess = {
                well1.value = WellInfo("چاه شماره ۱", "انتخاب کنید", "", "", "")
                well2.value = WellInfo("چاه شماره ۲", "انتخاب کنید", "", "", "")
                waterLevel = 75
                generalDescription = ""
                selectedShift = ""
                coroutineScope.launch {
                    // Queued after the form fields above have been put back to their starting
                    // values, so the cleared form and the confirmation appear together.
                    snackbarHostState.showSnackbar(
                        message = "گزارش با موفقیت ارسال شد",
                        duration = SnackbarDuration.Short
                    )
                }
            },
            onError = { error ->
                coroutineScope.launch {
                    // Errors use the long duration, and the error value is interpolated as it is,
                    // so its string form is what the user reads.
                    snackbarHostState.showSnackbar(
                        message = "خطا در ارسال گزارش: $error",
                        duration = SnackbarDuration.Long
                    )
                }
            },
            onComplete = {
                isSubmitting = false
            }
        )
    }

    // Forces right-to-left layout for the whole form whatever the device locale, so Row start is
    // the right edge and text fields align to the right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // The Scaffold supplies the snackbar host. Its paddingValues are applied before the 16 dp
        // margin and before verticalScroll, so both insets stay fixed outside the scrolling
        // content.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { paddingValues: PaddingValues ->
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .padding(16.dp)
                    .verticalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // The cards appear on screen in the order they are listed here, from top to
                // bottom.
                WaterLevelCard(
                    level = waterLevel,
                    onLevelChange = { waterLevel = it },
                    modifier = Modifier.fillMaxWidth()
                )

                // All four callbacks simply store the WellInfo copy that the card built, so the
                // card decides which field changes; the two wells differ only in which state they
                // write.
                WellStatusCard(
                    wellInfo = well1.value,
                    onStatusChange = { well1.value = it },
                    onDescriptionChange = { well1.value = it },
                    onTimeChange = { well1.value = it },
                    offTimeChange = { well1.value = it },
                    modifier = Modifier.fillMaxWidth()
                )

                WellStatusCard(
                    wellInfo = well2.value,
                    onStatusChange = { well2.value = it },
                    onDescriptionChange = { well2.value = it },
                    onTimeChange = { well2.value = it },
                    offTimeChange = { well2.value = it },
                    modifier = Modifier.fillMaxWidth()
                )

                Text(
                    text = "شیفت کاری",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The chosen item is written straight into selectedShift. After a successful
                // submit, selectedShift is reset to empty and passed back in as selectedItem.
                SingleSelectDropdownCard(
                    onItemSelected = { selectedShift = it },
                    selectedItem = selectedShift,
                    modifier = Modifier.fillMaxWidth()
                )

                DescriptionCard(
                    description = generalDescription,
                    onDescriptionChange = { generalDescription = it },
                    modifier = Modifier.fillMaxWidth()
                )

                // onClick calls the local submitReport, which closes over this composition's state
                // holders and coroutine scope.
                Button(
                    onClick = { submitReport() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary
                    ),
                    enabled = !isSubmitting
                ) {
                    if (isSubmitting) {
                        // The height is fixed at 20 dp so the spinner fits inside the button in
                        // place of the label.
                        CircularProgressIndicator(
                            color = MaterialTheme.colorScheme.onPrimary,
                            strokeWidth = 2.dp,
                            modifier = Modifier.height(20.dp)
                        )
                    } else {
                        Text(
                            text = "ارسال گزارش",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }

                // Leaves extra room below the button at the end of the scroll area.
                Spacer(modifier = Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Card component for displaying and editing the status of a single well.
 *
 * @param wellInfo State of the well (status, times, description).
 * @param onStatusChange Callback for updating well status.
 * @param onDescriptionChange Callback for updating description.
 * @param onTimeChange Callback for updating on time.
 * @param offTimeChange Callback for updating off time.
 * @param modifier Optional modifier for layout customization.
 */
@Composable
fun WellStatusCard(
    wellInfo: WellInfo,
    onStatusChange: (WellInfo) -> Unit,
    onDescriptionChange: (WellInfo) -> Unit,
    onTimeChange: (WellInfo) -> Unit,
    offTimeChange: (WellInfo) -> Unit,
    modifier: Modifier = Modifier
) {
    // The dialog flags are local to each card instance, so the pickers of the two wells open and
    // close independently.
    val context = LocalContext.current
    var showOnTimePicker by remember { mutableStateOf(false) }
    var showOffTimePicker by remember { mutableStateOf(false) }

    // Each value is null when its text is empty or not a valid HH:MM, and that suppresses the
    // duration line.
    val onMinutes = timeStringToMinutes(wellInfo.onTime)
    val offMinutes = timeStringToMinutes(wellInfo.offTime)
    var durationMinutes: Int? = null
    if (onMinutes != null && offMinutes != null) {
        // When off is earlier than on, the run is taken to cross midnight. For example, on 22:00
        // (1320) and off 06:30 (390) give (1440 − 1320) + 390 = 510 minutes, shown as 8 hours and
        // 30 minutes. Equal times give 0, never 24 hours.
        durationMinutes = if (offMinutes >= onMinutes) {
            offMinutes - onMinutes
        } else {
            (24 * 60 - onMinutes) + offMinutes
        }
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)) {
            Text(
                text = wellInfo.title,
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )

            // The two weighted buttons split the row equally, leaving Arrangement.End no free
            // space to place, and under RTL the first button sits on the right. Each button's
            // colors come from comparing wellInfo.status with its own literal, so the initial
            // placeholder status highlights neither button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // A tap changes only the status; the times and the description in the copy are
                // kept.
                Button(
                    onClick = { onStatusChange(wellInfo.copy(status = "خاموش")) },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (wellInfo.status == "خاموش") MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (wellInfo.status == "خاموش") MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    Text(
                        text = "خاموش",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Button(
                    onClick = { onStatusChange(wellInfo.copy(status = "روشن")) },
                    modifier = Modifier
                        .weight(1f)
                        .padding(end = 4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (wellInfo.status == "روشن") MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                        contentColor = if (wellInfo.status == "روشن") MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                ) {
                    Text(
                        text = "روشن",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // readOnly, together with an empty onValueChange, means the keyboard cannot edit this
            // value; it changes only through the picker opened by the trailing icon.
            OutlinedTextField(
                value = wellInfo.onTime,
                onValueChange = { /* readOnly */ },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium,
                label = { Text("ساعت روشن شدن") },
                placeholder = { Text("HH:MM") },
                trailingIcon = {
                    IconButton(onClick = { showOnTimePicker = true }) {
                        Icon(Icons.Default.Schedule, contentDescription = "انتخاب ساعت روشن شدن")
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Follows the same pattern as the on-time field, but is driven by showOffTimePicker
            // and the offTime value.
            OutlinedTextField(
                value = wellInfo.offTime,
                onValueChange = { /* readOnly */ },
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                textStyle = MaterialTheme.typography.bodyMedium,
                label = { Text("ساعت خاموش شدن") },
                placeholder = { Text("HH:MM") },
                trailingIcon = {
                    IconButton(onClick = { showOffTimePicker = true }) {
                        Icon(Icons.Default.Schedule, contentDescription = "انتخاب ساعت خاموش شدن")
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The duration text uses integer division, so 510 minutes gives 8 and 30. These digits
            // stay ASCII, unlike the water-level percentage.
            if (durationMinutes != null) {
                val hours = durationMinutes / 60
                val minutes = durationMinutes % 60
                val durationText = "⏱ مدت زمان روشن بودن: ${hours} ساعت و ${minutes} دقیقه"
                Text(
                    text = durationText,
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium)
                )
            } else if ((wellInfo.onTime.isNotEmpty() && timeStringToMinutes(wellInfo.onTime) == null) ||
                (wellInfo.offTime.isNotEmpty() && timeStringToMinutes(wellInfo.offTime) == null)) {
                // Reached only when at least one time is non-empty yet cannot be parsed, for
                // example "25:00". When a field is merely empty, nothing is shown.
                Text(
                    text = "⚠️ فرمت ساعت وارد شده نامعتبر است",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Start,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Each keystroke sends the parent a copy with only the description changed, and the
            // parent must store it for the field to show the new text. The label is chosen by
            // whether the title contains the same digit character as the first well's title.
            OutlinedTextField(
                value = wellInfo.description,
                onValueChange = { onDescriptionChange(wellInfo.copy(description = it)) },
                modifier = Modifier.fillMaxWidth(),
                readOnly = false,
                textStyle = MaterialTheme.typography.bodyMedium,
                label = {
                    Text(
                        text = if (wellInfo.title.contains("۱")) "توضیحات چاه شماره ۱" else "توضیحات چاه شماره ۲"
                    )
                },
                placeholder = { Text("مشکلات، نکات یا حتی گزارش سلامت...") },
                singleLine = false,
                maxLines = 3,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
        }
    }

    // Composing this branch shows a platform dialog. SideEffect runs after the composition is
    // applied, so the dialog is built outside the composition pass using the current context.
    if (showOnTimePicker) {
        // Seeds the picker from the stored time, and missing or non-numeric parts fall back to 0.
        // An empty field therefore opens at 00:00, while "22:15" opens at 22 and 15.
        val hour = wellInfo.onTime.split(":").getOrNull(0)?.toIntOrNull() ?: 0
        val minute = wellInfo.onTime.split(":").getOrNull(1)?.toIntOrNull() ?: 0
        SideEffect {
            // The last argument, true, selects a 24-hour clock. The set listener formats with
            // Locale.US and %02d, so 7 and 5 become "07:05", the two-part ASCII form that
            // timeStringToMinutes parses.
            TimePickerDialog(
                context,
                android.R.style.Theme_Holo_Light_Dialog,
                { _, selectedHour, selectedMinute ->
                    val newTime = String.format(Locale.US, "%02d:%02d", selectedHour, selectedMinute)
                    // Copies the wellInfo captured when this effect ran and changes only onTime.
                    onTimeChange(wellInfo.copy(onTime = newTime))
                    // Clearing the flag removes this branch from composition on the next
                    // recomposition, which disposes the DisposableEffect below.
                    showOnTimePicker = false
                },
                hour,
                minute,
                true
            ).apply {
                setTitle("ساعت روشن شدن را انتخاب کنید")
                // Closing it without a choice (back, outside) clears the flag too, so the icon
                // opens it again.
                setOnDismissListener { showOnTimePicker = false }
                show()
            }
        }
        // Keyed on Unit, so it starts when the branch enters composition. Its onDispose runs when
        // the branch leaves or the card itself leaves composition, and either way the flag ends up
        // false.
        DisposableEffect(Unit) {
            onDispose { showOnTimePicker = false }
        }
    }

    // Mirrors the on-time picker block for the off time, with its own flag, title and callback.
    if (showOffTimePicker) {
        val hour = wellInfo.offTime.split(":").getOrNull(0)?.toIntOrNull() ?: 0
        val minute = wellInfo.offTime.split(":").getOrNull(1)?.toIntOrNull() ?: 0
        SideEffect {
            TimePickerDialog(
                context,
                android.R.style.Theme_Holo_Light_Dialog,
                { _, selectedHour, selectedMinute ->
                    val newTime = String.format(Locale.US, "%02d:%02d", selectedHour, selectedMinute)
                    // Copies the captured wellInfo and changes only offTime, then hands the copy
                    // to the parent.
                    offTimeChange(wellInfo.copy(offTime = newTime))
                    showOffTimePicker = false
                },
                hour,
                minute,
                true
            ).apply {
                setTitle("ساعت خاموش شدن را انتخاب کنید")
                setOnDismissListener { showOffTimePicker = false }
                show()
            }
        }
        DisposableEffect(Unit) {
            onDispose { showOffTimePicker = false }
        }
    }
}

/**
 * Card component for displaying and adjusting water level.
 *
 * @param level Current water level (0–100).
 * @param onLevelChange Callback for updating water level.
 * @param modifier Optional modifier for layout customization.
 */
@Composable
fun WaterLevelCard(
    level: Int,
    onLevelChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The fixed 160 dp height matches DescriptionCard, so the two cards line up in the column.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(160.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                text = "🌊 ارتفاع سطح آب مخزن",
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )

            // steps = 99 adds 99 stops between 0 and 100, giving 101 positions one apart. The
            // snapped float is therefore always a whole number, and toInt() loses nothing.
            Slider(
                value = level.toFloat(),
                onValueChange = { onLevelChange(it.toInt()) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                valueRange = 0f..100f,
                steps = 99,
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.surfaceVariant
                )
            )

            Spacer(modifier = Modifier.height(12.dp))

            // A level of 75 becomes "75%", and convertToPersianDigit then swaps only the two
            // digits, leaving the percent sign as it is.
            Text(
                text = convertToPersianDigit("$level%"),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
            )
        }
    }
}

/**
 * Card component for displaying and editing a general description.
 *
 * @param description Current description text.
 * @param onDescriptionChange Callback for updating description.
 * @param modifier Optional modifier for layout customization.
 */
@Composable
fun DescriptionCard(
    description: String,
    onDescriptionChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(160.dp),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Column(modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)) {
            Text(
                text = "📝 توضیحات کلی نگهبان",
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )

            // onValueChange is passed straight through, so the parent's state is the only copy of
            // the text. The field is fixed at 100 dp and shows up to four lines.
            OutlinedTextField(
                value = description,
                onValueChange = onDescriptionChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp),
                readOnly = false,
                textStyle = MaterialTheme.typography.bodyMedium,
                label = { Text("توضیحات کلی") },
                placeholder = { Text("وضعیت کلی پمپ‌ها، مخزن، تابلو یا هر نکته مهم...") },
                singleLine = false,
                maxLines = 4,
                shape = RoundedCornerShape(8.dp),
                colors = TextFieldDefaults.outlinedTextFieldColors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline
                )
            )
        }
    }
}

/**
 * Converts a time string (HH:MM) to minutes since midnight.
 *
 * @param time Time string in "HH:MM" format.
 * @return Minutes as Int, or null if format is invalid.
 */
fun timeStringToMinutes(time: String): Int? {
    // Any NumberFormatException from toInt is caught and turned into null, so "ab:cd" returns null
    // instead of throwing.
    return try {
        val parts = time.split(":")
        // Exactly one colon is required, so both "7" and "12:30:00" return null.
        if (parts.size != 2) return null
        // toInt does not require two digits, so "7:5" parses to 7 and 5 and yields 425.
        val hour = parts[0].toInt()
        val minute = parts[1].toInt()
        // The range check rejects values that toInt accepted, so "24:00" and "10:60" return null,
        // while "07:30" gives 7 × 60 + 30 = 450.
        if (hour in 0..23 && minute in 0..59) {
            hour * 60 + minute
        } else null
    } catch (e: Exception) {
        null
    }
}

/**
 * Converts minutes since midnight to time string (HH:MM).
 *
 * @param totalMinutes Minutes since midnight.
 * @return Time string in "HH:MM" format.
 */
fun minutesToTimeString(totalMinutes: Int): String {
    // Reverses timeStringToMinutes for inputs from 0 to 1439: 450 gives 7 and 30, formatted as
    // "07:30". Larger inputs do not wrap, so 1500 gives "25:00".
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return String.format(Locale.US, "%02d:%02d", hours, minutes)
}

/**
 * Converts Western digits to Persian digits.
 *
 * @param input Text whose digits are converted.
 * @return String with Persian digits.
 */
fun convertToPersianDigit(input: String): String {
    // Only ASCII 0 to 9 match, so text already in Persian digits and all other characters pass
    // through unchanged.
    return Regex("[0-9]").replace(input) { matchResult ->
        val persianNumbers = arrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')
        // Char minus Char gives the digit's numeric value, for example '7' - '0' = 7, which is
        // used as the index into the ten-entry table.
        persianNumbers[matchResult.value[0] - '0'].toString()
    }
}

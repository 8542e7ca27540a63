/*
 * Collects an incident report from a form: one or more incident types, a free-text description, a
 * required shift and an optional delivery status. The form is handed to
 * QrScannerViewModel.submitIncidentReport. Form fields live in remembered Compose state.
 * Submitting checks the types and shift, marks the form busy, and on success clears the fields and
 * shows a snackbar. Error and completion go to callback objects that receive the coroutine scope,
 * the snackbar host and the busy flag. The view model receives the user's name and role from
 * navigation arguments before any submit.
 */
package com.Lantaren

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import kotlinx.coroutines.launch

/**
 * The caller's modifier is applied first, so fillMaxSize, the scaffold's inner padding, the 16 dp
 * padding and vertical scrolling are added on top of it.
 */
@Composable
fun IncidentReportScreen(
    navController: NavController,
    themeViewModel: ThemeViewModel,
    userName: String,
    userRole: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val qrScannerViewModel: QrScannerViewModel = viewModel { QrScannerViewModel(context) }

    // تنظیم اطلاعات کاربر در ViewModel
    LaunchedEffect(userName, userRole) {
        // Only name and role are set on this screen. Guard id and name are not loaded here.
        qrScannerViewModel.username.value = userName
        qrScannerViewModel.userRole.value = userRole
        Log.d("IncidentReportScreen", "اطلاعات کاربر در ViewModel تنظیم شد: نام=$userName, نقش=$userRole")
    }

    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The chosen labels themselves are sent to the view model, not their positions in this list.
    val incidentTypes = listOf(
        "آتش‌سوزی",
        "سرقت",
        "تصادف",
        "نشت آب یا گاز",
        "درگیری",
        "ورود غیرمجاز",
        "سایر حوادث"
    )
    // The chosen delivery text is stored and sent as is.
    val deliveryOptions = listOf("تحویل داده شد", "تحویل داده نشد")

    // A snapshot state list, so adding or removing types recomposes the summary text on the card.
    val selectedIncidentTypes = remember { mutableStateListOf<String>() }
    val typesExpanded = remember { mutableStateOf(false) }
    val description = remember { mutableStateOf("") }
    val selectedShift = remember { mutableStateOf("") }
    val deliveryStatus = remember { mutableStateOf("") }
    // Shared with the callbacks. It drives the button spinner and the double-submit guard below.
    val isSubmitting = remember { mutableStateOf(false) }

    val submitReport: () -> Unit = {
        if (!isSubmitting.value) {
            // For example, if types are chosen but the shift is empty, only a snackbar is shown:
            // no request is sent and isSubmitting is unchanged. An empty description is allowed.
            if (selectedIncidentTypes.isEmpty() || selectedShift.value.isEmpty()) {
                // showSnackbar suspends until the message is dismissed, so it runs in a launched
                // coroutine.
                coroutineScope.launch {
                    snackbarHostState.showSnackbar("لطفاً نوع حادثه و شیفت را انتخاب کنید")
                }
            } else {
                // Set before the call, so further taps are dropped while the request runs.
                isSubmitting.value = true
                // toList copies the state list, so clearing it after success does not change what
                // was sent.
                qrScannerViewModel.submitIncidentReport(
                    incidentTypes = selectedIncidentTypes.toList(),
                    description = description.value,
                    shift = selectedShift.value,
                    // No choice is sent as null.
                    deliveryStatus = deliveryStatus.value.ifEmpty { null },
                    onSuccess = {
                        coroutineScope.launch {
                            // The form is reset only after success. isSubmitting is left to the
                            // error and completion callbacks.
                            selectedIncidentTypes.clear()
                            description.value = ""
                            selectedShift.value = ""
                            deliveryStatus.value = ""
                            snackbarHostState.showSnackbar("✅ گزارش حادثه با موفقیت ثبت شد")
                        }
                    },
                    onError = SubmitReportErrorCallback(coroutineScope, snackbarHostState, isSubmitting),
                    onComplete = SubmitReportDoneCallback(coroutineScope, isSubmitting)
                )
            }
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { innerPadding ->
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Leaves the form without submitting. Unsent input is discarded with the screen's
                // state.
                TextButton(onClick = { navController.popBackStack() }) {
                    Text(text = "بازگشت")
                }
                Text(
                    text = "🚨 گزارش حادثه",
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
                UserHeaderCard(name = userName, role = userRole, modifier = Modifier.fillMaxWidth())

                // کارت انتخاب نوع حادثه (چندگانه)
                Box {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { typesExpanded.value = true },
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(
                                    text = "⚠️ نوع حادثه",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                                )
                                // Chosen types are joined with the Persian comma, in the order
                                // they were picked.
                                Text(
                                    text = if (selectedIncidentTypes.isEmpty()) "انتخاب کنید..."
                                    else selectedIncidentTypes.joinToString("، "),
                                    color = MaterialTheme.colorScheme.primary
                                )
                            }
                            Icon(Icons.Filled.ArrowDropDown, contentDescription = "باز کردن منوی انتخاب")
                        }
                    }
                    // Dismissing only closes the menu. The selection stays as it is.
                    DropdownMenu(
                        expanded = typesExpanded.value,
                        onDismissRequest = { typesExpanded.value = false }
                    ) {
                        // IncidentTypeMenuContent returns a function applied to this menu's scope.
                        // It receives the list and the expanded flag, so it can change choices and
                        // close the menu.
                        IncidentTypeMenuContent(incidentTypes, selectedIncidentTypes, typesExpanded)(this)
                    }
                }

                OutlinedTextField(
                    value = description.value,
                    onValueChange = { description.value = it },
                    label = { Text(text = "توضیحات") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )

                // Options come from WorkShift, and the handler writes the chosen name into
                // selectedShift, which the submit check requires.
                SingleSelectDropdownCard(
                    title = "🕒 انتخاب شیفت",
                    items = WorkShift.allDisplayNames(),
                    selectedItem = selectedShift.value,
                    onItemSelected = ShiftSelectionHandler(selectedShift),
                    modifier = Modifier.fillMaxWidth()
                )

                // وضعیت تحویل (اختیاری)
                Text(text = "📦 وضعیت تحویل", style = MaterialTheme.typography.titleMedium)
                // Each option builds one handler shared by the row and the radio button, so
                // tapping either selects that option.
                deliveryOptions.forEach { option ->
                    val select = SetDeliveryStatus(deliveryStatus, option)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = select),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An option is selected only when the stored text equals it, so no option
                        // is marked at first.
                        RadioButton(selected = deliveryStatus.value == option, onClick = select)
                        Text(text = option)
                    }
                }

                // isLoading mirrors isSubmitting, so the button shows progress until a callback
                // clears the flag.
                SubmitButton(
                    onClick = submitReport,
                    text = "📤 ثبت گزارش حادثه",
                    isLoading = isSubmitting.value
                )
            }
        }
    }
}

/*
 * Builds a right-to-left form for filing a service report: the user picks one or more streets and
 * service types from checkbox dropdowns, types a shift and an optional description, and submits.
 * ServiceReportScreen owns all the form state and passes each selection list down to
 * MultiSelectDropdownCard. The card only reports new lists back through its callback. On submit,
 * the screen validates the fields, joins each list into one string and hands everything to
 * QrScannerViewModel.submitServiceReport. The callbacks it passes reset the busy flag, and the
 * success callback also clears the form, with the outcome shown in a snackbar.
 */
package com.Lantaren

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The default name and role are used when the caller passes none. They are displayed in the header
 * and copied into the ViewModel.
 */
@Composable
fun ServiceReportScreen(
    navController: NavController,
    themeViewModel: ThemeViewModel,
    userName: String = "کاربر مهمان",
    userRole: String = "نقش نامشخص",
    modifier: Modifier = Modifier
) {
    // The context is read on every recomposition, but the factory initializer runs only when no
    // QrScannerViewModel exists yet for the current ViewModel store owner, so later recompositions
    // reuse the first instance.
    val context = LocalContext.current

    // Initialize QrScannerViewModel with the current context
    val qrScannerViewModel: QrScannerViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                QrScannerViewModel(context)
            }
        }
    )

    // The shift is free text from the single-line field below, and validation only checks that it
    // is non-empty.
    var selectedShift by remember { mutableStateOf("") }

    // تنظیم اطلاعات کاربر در ViewModel
    LaunchedEffect(userName, userRole) {
        // Keyed on both parameters, so the effect runs again and rewrites both ViewModel values
        // whenever either one changes.
        qrScannerViewModel.username.value = userName
        qrScannerViewModel.userRole.value = userRole
        Log.d("ServiceReportScreen", "اطلاعات کاربر در ViewModel تنظیم شد: نام=$userName, نقش=$userRole")
    }

    val coroutineScope = rememberCoroutineScope()

    // --- حالت‌های لیست‌ها و متن ---
    var selectedStreet by remember { mutableStateOf(listOf<String>()) }
    var selectedService by remember { mutableStateOf(listOf<String>()) }
    var description by remember { mutableStateOf("") }

    // --- ٔحالت بارگذاری ---
    var isSubmitting by remember { mutableStateOf(false) }

    // --- متغیر وضعیت برای Snackbar ---
    val snackbarHostState = remember { SnackbarHostState() }

    // --- گزینه‌های Checkbox (با اعداد فارسی) ---
    val defaultStreets = listOf(
        "خیابان اصلی کوشش",
        "خیابان اصلی تلاش",
        "بلوار صنعت",
        "سطح شهر - شهرک",
        "حاشیه جاده: قسمت تلاش",
        "حاشیه جاده: قسمت کوشش",
        "زیر خاکریز کاشی",
        "فاز 2 شهرک صنعتی"
    )
    // Produces 12 labels per prefix, each number passed through convertToPersianDigit; for
    // example, index 3 becomes the prefix followed by convertToPersianDigit("3").
    val koshehStreets = (1..12).map { "کوشش ${convertToPersianDigit(it.toString())}" }
    val talashStreets = (1..12).map { "تلاش ${convertToPersianDigit(it.toString())}" }
    // The 8 fixed entries come first, then the 12 of each prefix, giving 32 options in this order.
    val streets = defaultStreets + koshehStreets + talashStreets

    // The 11 service types, shown in the dropdown in this order.
    val services = listOf(
        "آبیاری درختان",
        "خارزنی و علف زنی",
        "نظافت",
        "رنگ‌آمیزی جداول",
        "لکه‌گیری معابر",
        "اتفاقات آب",
        "اتفاقات فاضلاب",
        "نهال کاری",
        "کاشت گل و گیاه",
        "سایر خدمات",
        "کارپرداز و مامور"
    )

    // Define onClick
    val submitReport: () -> Unit = {
        if (!isSubmitting) {
            // The flag is set before validation, so a second tap during a running submit does
            // nothing. The button is also disabled through enabled = !isSubmitting.
            isSubmitting = true
            // The description is optional. Only streets, services and shift block submission.
            if (selectedStreet.isNotEmpty() && selectedService.isNotEmpty() && selectedShift.isNotEmpty()) {
                // Items are joined in the order they were picked, because the card appends new
                // picks at the end. Picking B and then A sends "B، A".
                val streetString = selectedStreet.joinToString("، ")
                val serviceString = selectedService.joinToString("، ")

                // Each callback launches in coroutineScope because showSnackbar is a suspend
                // function. That scope is tied to this composition, so pending work is cancelled
                // if the screen leaves.
                qrScannerViewModel.submitServiceReport(
                    streetName = streetString,
                    serviceType = serviceString,
                    description = description,
                    shift = selectedShift,
                    onSuccess = {
                        coroutineScope.launch {
                            // The form is reset before the snackbar call, because showSnackbar
                            // suspends until the message is dismissed or times out.
                            selectedStreet = emptyList()
                            selectedService = emptyList()
                            selectedShift = ""
                            description = ""
                            isSubmitting = false
                            snackbarHostState.showSnackbar("گزارش با موفقیت ثبت شد")
                        }
                    },
                    // فقط اگر واقعاً خطا در ارسال دارید snackbar خطا نشان دهید
                    onError = { error ->
                        coroutineScope.launch {
                            // On error, the flag is cleared but the selections are kept, so the
                            // user can retry without re-entering them.
                            isSubmitting = false
                            snackbarHostState.showSnackbar("خطا در ثبت گزارش: $error")
                        }
                    },
                    // همیشه هنگام پایان، حالت بارگذاری را false کنید
                    onComplete = {
                        coroutineScope.launch {
                            // Clearing the flag again here is harmless when a success or error
                            // callback has already cleared it.
                            isSubmitting = false
                        }
                    }
                )
            } else {
                // Show Snackbar for incomplete report
                coroutineScope.launch(Dispatchers.Main) {
                    // This resets the flag set above, since no request was made and nothing else
                    // would re-enable the button.
                    isSubmitting = false
                    snackbarHostState.showSnackbar("لطفاً خیابان، نوع خدمت و شیفت را انتخاب کنید")
                }
            }
        }
    }

    // Main layout (RTL applied here)
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) { // Apply RTL layout
        // The Scaffold and its snackbar sit inside the provider, so they inherit the right-to-left
        // direction too.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) } // Host for Snackbar
        ) { innerPadding ->
            Column(
                modifier = modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // This only pops the navigation stack. The ViewModel values set earlier are left
                // as they are.
                TextButton(onClick = { navController.popBackStack() }) {
                    Text(text = "بازگشت")
                }
                // Shows the parameters directly, not the copies held in the ViewModel.
                Text(
                    text = "$userName - $userRole",
                    style = MaterialTheme.typography.titleMedium
                )
                // The card keeps no selection of its own. It passes back a new list and relies on
                // this assignment to redraw with it.
                MultiSelectDropdownCard(
                    title = "خیابان",
                    items = streets,
                    selectedItems = selectedStreet,
                    onSelectionChanged = { selectedStreet = it }
                )
                MultiSelectDropdownCard(
                    title = "نوع خدمت",
                    items = services,
                    selectedItems = selectedService,
                    onSelectionChanged = { selectedService = it }
                )
                // Typing updates selectedShift on every keystroke, and the success callback clears
                // it.
                OutlinedTextField(
                    value = selectedShift,
                    onValueChange = { selectedShift = it },
                    label = { Text(text = "شیفت") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text(text = "توضیحات") },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth()
                )
                // While a submit is running, the button is disabled and the spinner replaces its
                // label.
                Button(
                    onClick = submitReport,
                    enabled = !isSubmitting,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    if (isSubmitting) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    } else {
                        Text(text = "ثبت گزارش")
                    }
                }
            }
        }
    }
}

// کارت انتخاب چندگانه با منوی کشویی
@Composable
fun MultiSelectDropdownCard(
    title: String,
    items: List<String>,
    selectedItems: List<String>,
    onSelectionChanged: (List<String>) -> Unit,
    modifier: Modifier = Modifier // پارامتر modifier با مقدار پیش‌فرض
) {
    // Each card remembers its own open state, so the two dropdowns open and close independently.
    var expanded by remember { mutableStateOf(false) }
    // Paired with indication = null below, tapping the card toggles the menu without a ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // The minimum height keeps the card the same size whether the summary text has one line or
    // two.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp), // حداقل ارتفاع
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        // محتوای اصلی کارت
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    interactionSource = interactionSource,
                    indication = null, // حذف افکت کلیک
                    onClick = { expanded = !expanded }
                )
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            // چیدمان افقی: متن در راست، فلش در چپ
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween, // فاصله بین المان‌ها
                verticalAlignment = Alignment.CenterVertically // تراز عمودی مرکزی
            ) {
                // بخش متن: عنوان و موارد انتخاب شده
                Column(
                    horizontalAlignment = Alignment.End, // تراز راست
                    verticalArrangement = Arrangement.Center
                ) {
                    // عنوان
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium.copy(
                            fontWeight = FontWeight.Bold
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.End
                    )
                    // A small gap separates the title from the summary text.
                    Spacer(modifier = Modifier.height(4.dp))
                    // محتوای انتخاب شده
                    val displayText = when {
                        // With nothing selected a placeholder shows, with one item its own text
                        // shows, and with more a count shows; three picks display as "3" followed
                        // by the suffix.
                        selectedItems.isEmpty() -> "انتخاب کنید..."
                        selectedItems.size == 1 -> selectedItems.first()
                        else -> "${selectedItems.size} مورد انتخاب شده"
                    }

                    Text(
                        text = displayText, // متن به جای Chip
                        style = MaterialTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Medium
                        ),
                        color = if (selectedItems.isEmpty()) {
                            // The placeholder uses the muted colour and any selection uses the
                            // primary colour.
                            MaterialTheme.colorScheme.onSurfaceVariant
                        } else {
                            // The primary colour marks that the card holds a selection.
                            MaterialTheme.colorScheme.primary
                        },
                        textAlign = TextAlign.End,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }

                // شاخص Dropdown (فلش در چپ)
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = "باز کردن منوی انتخاب",
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                )
            }

            // منوی Dropdown
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .width(280.dp)
                    .background(
                        color = MaterialTheme.colorScheme.surface,
                        shape = RoundedCornerShape(12.dp)
                    )
            ) {
                // گزینه‌ها با چک‌باکس
                items.forEach { item ->
                    val isSelected = item in selectedItems
                    // onClick never sets expanded to false, so the menu stays open for several
                    // picks and closes only through onDismissRequest or another tap on the card. A
                    // selected item is removed by selectedItems - item, and any other item is
                    // appended by selectedItems + item.
                    DropdownMenuItem(
                        text = {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // With onCheckedChange null the checkbox only displays the state,
                                // and taps are handled by the menu item's onClick.
                                Checkbox(
                                    checked = isSelected,
                                    onCheckedChange = null
                                )
                                // This gap spaces the checkbox from the label.
                                Spacer(modifier = Modifier.width(8.dp))
                                // The label is the same string that is stored in the selection and
                                // later joined for submission.
                                Text(text = item)
                            }
                        },
                        onClick = {
                            onSelectionChanged(
                                if (isSelected) selectedItems - item else selectedItems + item
                            )
                        }
                    )
                }
            }
        }
    }
}

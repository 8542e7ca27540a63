/*
 * Lays out the manager's daily report as one scrolling column of cards and keeps no state of its
 * own: every value lives in a MutableState object owned by the caller. Each section is a
 * ManagerReportSection holding ManagerReportField rows. Each field shows its state's text and
 * sends edits through a change handler chosen by whether the field is a count. The caller also
 * owns the submit action and the isSubmitting flag, and this code only reads the flag to show the
 * button's loading look.
 */
package com.Lantaren

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * The manager's daily report form: time card, one field per state the screen holds, grouped in
 * cards, then the submit button. Every field writes straight into the caller's state.
 */
@Composable
fun ManagerReportContent(
    paddingValues: PaddingValues,
    modifier: Modifier,
    scrollState: ScrollState,
    submitReport: () -> Unit,
    isSubmitting: MutableState<Boolean>,
    navController: NavController,
    timeRange: MutableState<TimeRange>,
    showEntryTimePicker: MutableState<Boolean>,
    showExitTimePicker: MutableState<Boolean>,
    correspondenceCount: MutableState<String>,
    correspondenceDescription: MutableState<String>,
    visitCount: MutableState<String>,
    visitDescription: MutableState<String>,
    meetingCount: MutableState<String>,
    meetingLocations: MutableState<String>,
    meetingTopics: MutableState<String>,
    meetingOutcomes: MutableState<String>,
    followupCount: MutableState<String>,
    inspectionCount: MutableState<String>,
    inspectedUnits: MutableState<String>,
    inspectionDescription: MutableState<String>,
    visitorCount: MutableState<String>,
    visitedUnits: MutableState<String>,
    missionDescription: MutableState<String>,
    leaveDescription: MutableState<String>,
    otherDescription: MutableState<String>
) {
    // Padding is applied twice, first the scaffold insets from paddingValues and then a fixed
    // 16.dp margin. verticalScroll comes after both, so the margins stay put and only the content
    // inside them scrolls.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(paddingValues)
            .padding(16.dp)
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Back leaves through popBackStack without calling submitReport.
        TextButton(onClick = { navController.popBackStack() }) {
            Text(text = "بازگشت")
        }
        Text(
            text = "📋 گزارش روزانه مدیریت",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        // ManagerReportTimeCardContent is built from the shared range and both picker flags, then
        // called through invoke() inside with(), so whatever it composes lands in this card's
        // column.
        ManagerReportCard {
            with(ManagerReportTimeCardContent(timeRange, showEntryTimePicker, showExitTimePicker)) { invoke() }
        }
        // Section order here is the order on screen. Every count field passes isCount = true,
        // which gives it the numeric keyboard, a single line and the count change handler.
        ManagerReportSection("📨 مکاتبات") {
            ManagerReportField("تعداد مکاتبات", correspondenceCount, isCount = true)
            ManagerReportField("شرح مکاتبات", correspondenceDescription)
        }
        ManagerReportSection("🏭 بازدیدها") {
            ManagerReportField("تعداد بازدیدها", visitCount, isCount = true)
            ManagerReportField("شرح بازدیدها", visitDescription)
        }
        ManagerReportSection("👥 جلسات") {
            ManagerReportField("تعداد جلسات", meetingCount, isCount = true)
            ManagerReportField("محل جلسات", meetingLocations)
            ManagerReportField("موضوعات جلسات", meetingTopics)
            ManagerReportField("نتایج جلسات", meetingOutcomes)
        }
        ManagerReportSection("🔁 پیگیری‌ها") {
            ManagerReportField("تعداد پیگیری‌ها", followupCount, isCount = true)
        }
        ManagerReportSection("🔍 بازرسی‌ها") {
            ManagerReportField("تعداد بازرسی‌ها", inspectionCount, isCount = true)
            ManagerReportField("واحدهای بازرسی‌شده", inspectedUnits)
            ManagerReportField("شرح بازرسی‌ها", inspectionDescription)
        }
        ManagerReportSection("🧑‍💼 مراجعین") {
            ManagerReportField("تعداد مراجعین", visitorCount, isCount = true)
            ManagerReportField("واحدهای مورد مراجعه", visitedUnits)
        }
        ManagerReportSection("📝 سایر موارد") {
            ManagerReportField("شرح مأموریت", missionDescription)
            ManagerReportField("شرح مرخصی", leaveDescription)
            ManagerReportField("سایر توضیحات", otherDescription)
        }

        // Submitting only calls submitReport. isSubmitting is read here and never written, so the
        // caller has to set and clear it around its own work.
        SubmitButton(
            onClick = submitReport,
            text = "📤 ثبت و ارسال گزارش",
            isLoading = isSubmitting.value
        )
    }
}

/**
 * This is the common card frame (full width, 16.dp corners, surface color, 3.dp elevation) used by
 * the time card and by every section so they all look alike. The caller's content is placed in the
 * card's ColumnScope.
 */
@Composable
private fun ManagerReportCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        content = content
    )
}

/**
 * Puts the title above the fields in a padded column inside ManagerReportCard. Because fields()
 * emits into that same Column, the 12.dp spacing falls between the title and each field.
 */
@Composable
private fun ManagerReportSection(title: String, fields: @Composable ColumnScope.() -> Unit) {
    ManagerReportCard {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            fields()
        }
    }
}

/**
 * A count field is one line with the number keyboard; a description field takes up to 3 lines.
 */
@Composable
private fun ManagerReportField(label: String, state: MutableState<String>, isCount: Boolean = false) {
    // state.value is read during composition, so each write made by the change handler recomposes
    // this field, and the field always shows exactly what the state holds.
    OutlinedTextField(
        value = state.value,
        onValueChange = remember<(String) -> Unit>(state, isCount) {
            // The handler is remembered with state and isCount as keys. A new handler object is
            // made only when the field gets another state or changes kind, not on every
            // recomposition caused by typing.
            if (isCount) ManagerReportCountChangeHandler(state) else ManagerReportDescriptionChangeHandler(state)
        },
        modifier = Modifier.fillMaxWidth(),
        textStyle = MaterialTheme.typography.bodyMedium,
        label = { Text(label) },
        keyboardOptions = if (isCount) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        singleLine = isCount,
        maxLines = if (isCount) 1 else 3,
        shape = RoundedCornerShape(8.dp),
        colors = TextFieldDefaults.outlinedTextFieldColors(
            focusedBorderColor = MaterialTheme.colorScheme.primary,
            unfocusedBorderColor = MaterialTheme.colorScheme.outline
        )
    )
}

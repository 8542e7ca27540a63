/*
 * Lays out a scrollable service-report form in Jetpack Compose: a user header, an info card, two
 * multi-select pickers, a shift picker, a free-text description field and a submit button. The
 * class keeps no state of its own. The caller supplies MutableState holders, and each picker and
 * the text field write new values straight back into them. Reading their .value during composition
 * makes the form recompose whenever one changes. Submitting is left to the submitReport callback,
 * and isSubmitting only drives the button's loading flag.
 */
package com.Lantaren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * All form values live in the MutableState holders passed in by the caller, so whoever creates
 * this class owns the data and reads it back when submitting.
 */
class ServiceReportScreenContent(
    private val modifier: Modifier,
    private val userName: String,
    private val userRole: String,
    private val streets: List<String>,
    private val services: List<String>,
    private val submitReport: () -> Unit,
    private val navController: NavController,
    private val selectedStreet: MutableState<List<String>>,
    private val selectedService: MutableState<List<String>>,
    private val selectedShift: MutableState<String>,
    private val description: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>
) {
    /**
     * Declared as operator invoke so an instance can be called like a composable function, as
     * content(innerPadding).
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The given innerPadding is applied first and the 20 dp side margin second. verticalScroll
        // comes last, so both paddings stay fixed around the scrolling area and only the fields
        // scroll.
        Column(
            modifier = modifier
                .padding(innerPadding)
                .padding(horizontal = 20.dp, vertical = 0.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            UserHeaderCard(
                name = userName, 
                role = userRole, 
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp)
            )
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
            ) {
                // navController is used only here, handed to the card content.
                ServiceReportCardContent(navController)
            }
            // Reading selectedStreet.value here subscribes this composable to that state, so a new
            // selection recomposes the form with the updated list.
            MultiSelectDropdownCard(
                title = "📍 انتخاب معبر",
                items = streets,
                selectedItems = selectedStreet.value,
                onSelectionChanged = remember { { newSelection: List<String> -> selectedStreet.value = newSelection } },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            MultiSelectDropdownCard(
                title = "🛠️ انتخاب نوع خدمت",
                items = services,
                selectedItems = selectedService.value,
                onSelectionChanged = remember { { newSelection: List<String> -> selectedService.value = newSelection } },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(16.dp))
            // Unlike the two pickers above, the shift state holds a single String rather than a
            // list.
            SingleSelectDropdownCard(
                title = "🕒 انتخاب شیفت",
                items = workShifts,
                selectedItem = selectedShift.value,
                onItemSelected = remember { { newShift: String -> selectedShift.value = newShift } },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "📝 توضیحات کلی پرسنل:",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium
                )
                // The field is fixed at 120 dp tall and wraps text over at most 6 visible lines.
                // maxLines does not limit input length, so longer text scrolls inside the box.
                OutlinedTextField(
                    value = description.value,
                    onValueChange = remember { { newText: String -> description.value = newText } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    textStyle = MaterialTheme.typography.bodyMedium,
                    label = { ServiceReportDescriptionLabel() },
                    singleLine = false,
                    maxLines = 6,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = MaterialTheme.colorScheme.onSurface,
                        unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                        unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                        focusedLabelColor = MaterialTheme.colorScheme.primary,
                        unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
            }
            Spacer(Modifier.height(24.dp))
            // Keyed on submitReport, so if the caller passes a new callback the remembered wrapper
            // is rebuilt instead of calling the old one. Reading isSubmitting.value here
            // recomposes the button when the loading flag changes.
            SubmitButton(
                onClick = remember(submitReport) { { submitReport() } },
                text = "📤 ثبت و ارسال",
                isLoading = isSubmitting.value
            )
        }
    }
}

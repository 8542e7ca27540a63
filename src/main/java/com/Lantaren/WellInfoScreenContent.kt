/*
 * Builds a Compose screen body: a vertical, scrollable stack of cards for two wells, a water
 * level, a general description and a shift picker, ending in a submit button. Each card gets the
 * current value of one MutableState held by the class, plus a callback that writes the edited
 * value back into that same state. The body reads each state's value during composition, so a
 * write from a callback triggers recomposition, which passes the new value down again. Submitting
 * is left to submitReport, and isSubmitting only drives the button's loading display.
 */
package com.Lantaren

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Scrollable well info screen body: header card, two well status cards, water level,
 * description, shift selection and submit button.
 * Callbacks are created with [remember] so recompositions do not rebuild every lambda.
 */
private class WellInfoScreenContent(
    private val modifier: Modifier,
    private val scrollState: ScrollState,
    private val submitReport: () -> Unit,
    private val navController: NavController,
    private val well1: MutableState<WellInfo>,
    private val well2: MutableState<WellInfo>,
    private val waterLevel: MutableState<Int>,
    private val generalDescription: MutableState<String>,
    private val selectedShift: MutableState<String>,
    private val isSubmitting: MutableState<Boolean>,
) {
    /**
     * Marked as an operator so a caller can call an instance like a composable function, passing
     * the padding to apply around the content.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The padding is applied before verticalScroll, so the inner padding and the 20 dp margin
        // stay fixed while only the content inside them scrolls.
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(20.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The header card passes navController on to WellInfoCardContent; this method does no
            // navigation itself.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 24.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer
                ),
                elevation = CardDefaults.cardElevation(6.dp)
            ) { WellInfoCardContent(navController) }

            Spacer(Modifier.height(16.dp))
            // All four callbacks do the same thing: the card hands back a whole updated WellInfo
            // and the lambda replaces well1's value with it, so no fields are merged here.
            WellStatusCard(
                wellInfo = well1.value,
                onStatusChange = remember { { info: WellInfo -> well1.value = info } },
                onTimeChange = remember { { info: WellInfo -> well1.value = info } },
                offTimeChange = remember { { info: WellInfo -> well1.value = info } },
                onDescriptionChange = remember { { info: WellInfo -> well1.value = info } }
            )

            Spacer(Modifier.height(16.dp))
            // Same wiring as the first card, but every callback writes to well2, which keeps the
            // two wells' states separate.
            WellStatusCard(
                wellInfo = well2.value,
                onStatusChange = remember { { info: WellInfo -> well2.value = info } },
                onTimeChange = remember { { info: WellInfo -> well2.value = info } },
                offTimeChange = remember { { info: WellInfo -> well2.value = info } },
                onDescriptionChange = remember { { info: WellInfo -> well2.value = info } }
            )

            Spacer(Modifier.height(24.dp))
            WaterLevelCard(
                level = waterLevel.value,
                onLevelChange = remember { { level: Int -> waterLevel.value = level } }
            )

            Spacer(Modifier.height(24.dp))
            DescriptionCard(
                description = generalDescription.value,
                onDescriptionChange = remember { { text: String -> generalDescription.value = text } },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.height(24.dp))
            // The chosen shift is stored as the plain string picked from workShifts; no index is
            // kept.
            SingleSelectDropdownCard(
                title = "🕒 انتخاب شیفت",
                items = workShifts,
                selectedItem = selectedShift.value,
                onItemSelected = remember { { shift: String -> selectedShift.value = shift } },
                modifier = Modifier.fillMaxWidth()
            )

            Spacer(Modifier.weight(1f))
            // The lambda is keyed on submitReport, so a new submit function replaces the
            // remembered one. isLoading reads isSubmitting during composition, so a write to it
            // recomposes the button.
            SubmitButton(
                onClick = remember(submitReport) { { submitReport() } },
                text = "📤 ثبت و ارسال",
                isLoading = isSubmitting.value
            )
        }
    }
}

/*
 * Shows a centred right-to-left column with a bold title from the caller, a fixed notice that the
 * section is unavailable, and a back button that pops the navigation stack. It holds no state of
 * its own, so the title is the only content that varies between uses.
 */
package com.Lantaren

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * صفحه خالی: عنوان، یک توضیح کوتاه و دکمه بازگشت.
 * For pages not built yet and for refused access (the title then carries the refusal).
 */
@Composable
fun EmptyPage(
    title: String,
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") themeViewModel: ThemeViewModel
) {
    // Forces right-to-left layout for this subtree whatever the device locale, so the Persian text
    // and button read in the right order.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // spacedBy with CenterVertically keeps 16 dp gaps between the three items and centres the
        // whole group vertically inside the padded screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontFamily = vazir,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                ),
                textAlign = TextAlign.Center
            )
            Text(
                text = "این بخش در دسترس نیست.",
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = vazir),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            // Pops this destination so the user returns to the screen that opened it.
            Button(
                onClick = { navController.popBackStack() },
                modifier = Modifier.fillMaxWidth(0.6f)
            ) {
                // Uses the same vazir font family as the title and notice, so all text on the page
                // matches.
                Text(text = "بازگشت", fontFamily = vazir)
            }
        }
    }
}

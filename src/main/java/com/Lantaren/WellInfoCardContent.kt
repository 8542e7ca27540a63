package com.Lantaren

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * Header of the well info card: title, a one-line hint and a back button to the previous screen.
 */
@Composable
fun WellInfoCardContent(navController: NavController) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
    ) {
        // Both texts use onPrimaryContainer, the Material 3 content colour paired with a
        // primaryContainer surface.
        Text(
            text = "💧 اطلاعات چاه‌ها",
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            text = "وضعیت چاه‌ها، سطح آب مخزن و شیفت را ثبت کنید",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.bodyMedium
        )
        // The Boolean that popBackStack returns is ignored, so a press with nothing left to pop
        // has no visible effect.
        TextButton(onClick = { navController.popBackStack() }) {
            Text(text = "بازگشت")
        }
    }
}

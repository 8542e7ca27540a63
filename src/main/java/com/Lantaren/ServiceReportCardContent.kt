/*
 * Holds small pieces shared by the report screens: a header card with the user's name and role,
 * the title row of the service report card with its back button, and the placeholder label of its
 * description box. All text here uses the vazir font family on Material theme colors.
 */
package com.Lantaren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

// کارت نام و نقش کاربر بالای فرم گزارش
@Composable
fun UserHeaderCard(
    name: String,
    role: String,
    modifier: Modifier = Modifier
) {
    // The role is shown exactly as passed in, with no RoleUtils lookup, so the caller decides
    // whether it is a display name. The caller's modifier is used unchanged, so the card's width
    // is the caller's choice.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = "👤 $name",
                style = MaterialTheme.typography.titleMedium.copy(fontFamily = vazir, fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onSurface
            )
            Text(
                text = "نقش: $role",
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = vazir),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

// سربرگ کارت گزارش خدمات: عنوان و دکمه بازگشت
@Composable
fun ServiceReportCardContent(navController: NavController) {
    // SpaceBetween pushes the title to the start of the row and the back button to the far end.
    // Under a right-to-left layout the start is the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "🧹 گزارش خدمات شهری",
            style = MaterialTheme.typography.titleLarge.copy(fontFamily = vazir, fontWeight = FontWeight.Bold),
            color = MaterialTheme.colorScheme.onPrimaryContainer
        )
        // Back only pops the back stack, and nothing typed in the report is saved here.
        TextButton(onClick = { navController.popBackStack() }) {
            Text(text = "بازگشت", fontFamily = vazir)
        }
    }
}

// برچسب کادر توضیحات گزارش خدمات
@Composable
fun ServiceReportDescriptionLabel() {
    Text(
        text = "توضیحات خود را بنویسید...",
        style = MaterialTheme.typography.bodyMedium.copy(fontFamily = vazir)
    )
}

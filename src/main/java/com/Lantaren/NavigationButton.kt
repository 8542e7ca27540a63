/*
 * Draws one full-width menu entry: a clickable Card in the given container and content colors,
 * holding an icon and a label side by side. The main menu uses it for each section and for
 * sign-out.
 */
package com.Lantaren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * دکمه تمام‌عرض منو: آیکن و متن روی یک کارت قابل کلیک.
 */
@Composable
fun NavigationButton(
    icon: ImageVector,
    text: String,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    elevation: Dp = 4.dp
) {
    // The Card overload that takes onClick makes the whole rounded surface the tap target.
    // fillMaxWidth is appended to the caller's modifier, and elevation stays at 4.dp unless the
    // caller raises it, as the guard entry does with 6.dp.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = containerColor,
            contentColor = contentColor
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = elevation)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null because the label beside the icon already names the
            // action, so screen readers announce it once. The icon takes its tint from the card's
            // contentColor.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            // The label copies titleMedium with the vazir font family and medium weight, and its
            // color also comes from the card's contentColor.
            Text(
                text = text,
                style = MaterialTheme.typography.titleMedium.copy(
                    fontFamily = vazir,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}

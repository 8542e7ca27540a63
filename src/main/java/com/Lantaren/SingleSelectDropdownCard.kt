/*
 * Shows a card with one chosen value from a list, which opens a dropdown of all list items when
 * tapped. The choice itself lives with the caller: each pick goes out through onItemSelected and
 * comes back in as selectedItem. Only whether the menu is open is kept locally, in remembered
 * state. Called without title and items, the card works as a shift picker over workShifts.
 */
package com.Lantaren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// کارت انتخاب تکی با منوی کشویی (پیش‌فرض: انتخاب شیفت)
@Composable
fun SingleSelectDropdownCard(
    selectedItem: String,
    onItemSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "🕒 انتخاب شیفت",
    items: List<String> = workShifts
) {
    // The open flag is remembered per card instance and starts closed. It uses remember, not
    // rememberSaveable, so it does not survive configuration changes.
    var expanded by remember { mutableStateOf(false) }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        shape = RoundedCornerShape(16.dp),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        // The whole Box is clickable, so a tap anywhere on the card opens the menu. clickable
        // comes before padding, so the padded area also responds.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = true }
                .padding(horizontal = 16.dp, vertical = 12.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold),
                        color = MaterialTheme.colorScheme.onSurface
                    )
                    // An empty selectedItem shows a placeholder in the muted onSurfaceVariant
                    // color. Any other value is shown as is in the primary color, even one that is
                    // not in items.
                    Text(
                        text = selectedItem.ifEmpty { "انتخاب کنید..." },
                        style = MaterialTheme.typography.bodyLarge,
                        color = if (selectedItem.isEmpty()) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.primary
                    )
                }
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = "باز کردن منوی انتخاب"
                )
            }
            // Picking an item closes the menu, since only one item can be chosen.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Items appear in the given order, and a duplicate appears twice, with both copies
                // reporting the same string. Tapping outside the menu only closes it and leaves
                // the selection unchanged.
                items.forEach { item ->
                    DropdownMenuItem(
                        text = { Text(text = item) },
                        onClick = {
                            onItemSelected(item)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}

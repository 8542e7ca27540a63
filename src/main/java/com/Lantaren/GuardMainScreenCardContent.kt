/*
 * Builds the guard's main screen as one vertically scrolling column: a header, user info, a device
 * tag beside a pending reminder, a status box, then an error block, a map of today's route and a
 * loader, each shown only when the view model's state calls for it, and finally the report and
 * clear buttons. Every dynamic choice reads Compose state from QrScannerViewModel (errorMessage,
 * locationHistoryForMap, isLoading, isReportButtonLocked, pendingScanCount), so a change to any of
 * them recomposes the screen and re-decides which sections appear. The two buttons send their
 * actions back through sendPendingScans and clearPendingScans. The sub-composables take the same
 * viewModel and render their own parts.
 */
package com.Lantaren

import android.content.Context
import android.provider.Settings
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lays out the whole card in its own Column. The modifiers are built first and then used in the
 * layout below. context is used only to read the device's ANDROID_ID.
 */
@Composable
fun ColumnScope.GuardMainScreenCardContent(
    viewModel: QrScannerViewModel,
    userName: String,
    userRole: String,
    context: Context
) {
    // padding comes after verticalScroll, so the 20dp inset sits inside the scrolled content and
    // scrolls with it rather than staying fixed at the edges.
    val columnModifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(20.dp)

    // The gradient runs from primary at 10% alpha at the top to transparent at the bottom, filling
    // the 16dp rounded shape. Because padding follows background, the gradient covers the full box
    // while the title is inset by 16dp.
    val headerContainerModifier = Modifier
        .fillMaxWidth()
        .background(
            brush = Brush.verticalGradient(
                colors = listOf(
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f),
                    Color.Transparent
                )
            ),
            shape = RoundedCornerShape(16.dp)
        )
        .padding(16.dp)

    val userInfoBoxModifier = Modifier.fillMaxWidth()

    val deviceRowModifier = Modifier.fillMaxWidth()

    val statusBoxModifier = Modifier.fillMaxWidth()

    val mapLabelModifier = Modifier.padding(vertical = 8.dp)

    // Inside verticalScroll the children get an unbounded height, so the map needs a fixed height
    // and 280dp supplies it. clip comes after height so the map's drawing is cut to the 16dp
    // rounded corners.
    val mapContainerModifier = Modifier
        .fillMaxWidth()
        .height(280.dp)
        .clip(RoundedCornerShape(16.dp))

    // padding is the outer modifier here, so the loader itself gets 56dp and the wrapper takes 56
    // + 8 + 8 = 72dp in the column.
    val loaderWrapperModifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp)
        .height(56.dp)

    // The order is the reverse of the loader's: height(56) is outer, so the total is 56dp, and the
    // 8dp vertical padding leaves about 40dp for the button. The shadow is therefore drawn around
    // that inner 40dp area.
    val reportBtnModifier = Modifier
        .fillMaxWidth()
        .height(56.dp)
        .padding(vertical = 8.dp)
        .shadow(elevation = 6.dp, shape = RoundedCornerShape(16.dp))

    // With no padding, the clear button and its shadow fill the full 56dp, so it looks taller than
    // the report button above it.
    val clearBtnModifier = Modifier
        .fillMaxWidth()
        .height(56.dp)
        .shadow(elevation = 6.dp, shape = RoundedCornerShape(16.dp))

    // --- Start Layout ---
    Column(
        modifier = columnModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Header
        Box(modifier = headerContainerModifier) {
            // CenterStart follows layout direction, so in a right-to-left locale the title sits at
            // the right edge of the header.
            Text(
                text = "📊 پنل اطلاعات نگهبان",
                style = MaterialTheme.typography.titleLarge.copy(
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.5.sp
                ),
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier.align(Alignment.CenterStart)
            )
        }
        Spacer(modifier = Modifier.height(20.dp))

        // User info
        Surface(
            modifier = userInfoBoxModifier,
            color = MaterialTheme.colorScheme.surfaceContainerHighest,
            shape = RoundedCornerShape(16.dp),
            shadowElevation = 2.dp
        ) {
            GuardUserInfoContent(userName, userRole, viewModel)
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Device ID
        Row(
            modifier = deviceRowModifier,
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The ID is read again on every recomposition of this row. takeLast(6) shows only
                // the tail: "a1b2c3d4e5f60718" becomes "f60718", and a string shorter than six
                // characters is shown whole.
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

                Icon(
                    imageVector = Icons.Default.PhoneAndroid,
                    contentDescription = "Device",
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Spacer(modifier = Modifier.width(6.dp))

                Text(
                    text = "دستگاه: ${deviceId.takeLast(6)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }

            // visible is a constant true, so the reminder is always part of the row, on the side
            // opposite the device tag because of SpaceBetween.
            AnimatedVisibility(
                visible = true,
                enter = fadeIn() + slideInVertically(initialOffsetY = IdentityIntMapper),
                exit = fadeOut()
            ) {
                GuardPendingReminder(viewModel)
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // Status Box
        Surface(
            modifier = statusBoxModifier,
            color = MaterialTheme.colorScheme.surfaceContainer,
            shape = RoundedCornerShape(16.dp)
        ) {
            GuardStatusContent(viewModel)
        }

        Spacer(modifier = Modifier.height(16.dp))

        // The outer check removes the block, including its spacer, when the message is null or
        // empty. A whitespace-only message passes this check, but the inner isNullOrBlank keeps
        // the error hidden while the 16dp spacer is still added.
        if (!viewModel.errorMessage.value.isNullOrEmpty()) {
            AnimatedVisibility(
                visible = !viewModel.errorMessage.value.isNullOrBlank(),
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                GuardErrorContent(viewModel)
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Map Section
        val locations = viewModel.locationHistoryForMap
        // The label, the map card and their spacer appear together, and only when at least one
        // location is in the history.
        if (locations.isNotEmpty()) {
            Text(
                "🗺️ مسیر حرکت امروز",
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = mapLabelModifier
            )

            Card(
                modifier = mapContainerModifier,
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLow
                )
            ) {
                GuardLocationMap(viewModel)
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Loading Indicator
        if (viewModel.isLoading.value) {
            // The loader and its spacer occupy space only while isLoading is true. Otherwise the
            // buttons move up by the 72dp wrapper plus the 16dp spacer.
            Surface(
                modifier = loaderWrapperModifier,
                color = MaterialTheme.colorScheme.surfaceContainerHighest,
                shape = RoundedCornerShape(16.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(0.2f))
            ) {
                GuardLoadingPlaceholder()
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        // --- Report Button ---
        val isLocked = viewModel.isReportButtonLocked.value
        // pendingScanCount only changes colors here. For example, 3 gives the error-container
        // colors with a 50% error border, and 0 gives the primary-container colors with a 30%
        // primary border.
        val hasPending = viewModel.pendingScanCount.value > 0

        val reportBtnColors = ButtonDefaults.buttonColors(
            containerColor = if (hasPending) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.primaryContainer,
            contentColor = if (hasPending) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer
        )
        val reportBtnBorder = BorderStroke(
            1.dp,
            if (hasPending) MaterialTheme.colorScheme.error.copy(0.5f)
            else MaterialTheme.colorScheme.primary.copy(0.3f)
        )

        // enabled depends only on isReportButtonLocked, not on the pending count, so with zero
        // pending scans the button can still be pressed and call sendPendingScans.
        Button(
            onClick = { viewModel.sendPendingScans() },
            enabled = !isLocked,
            shape = RoundedCornerShape(16.dp),
            colors = reportBtnColors,
            border = reportBtnBorder,
            modifier = reportBtnModifier
        ) {
            GuardReportButtonLabel(viewModel)
        }

        // --- Clear Button ---
        val clearBtnColors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer
        )
        val clearBtnBorder = BorderStroke(1.dp, MaterialTheme.colorScheme.onError.copy(0.3f))

        // No enabled flag is given, so clearPendingScans stays reachable even while the report
        // button is locked or a load is running.
        Button(
            onClick = { viewModel.clearPendingScans() },
            shape = RoundedCornerShape(16.dp),
            colors = clearBtnColors,
            border = clearBtnBorder,
            modifier = clearBtnModifier
        ) {
            GuardClearButtonLabel()
        }

        // Leaves 24dp after the last button so it does not sit flush against the end of the scroll
        // area.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/*
 * Runs the visitor traffic flow. The guard takes a photo, decodeQr reads the QR text and box from
 * it, and both go to the QrScannerViewModel. The view model's loading flag, messages and
 * permission flag then drive the rest of the screen: loading disables the scan button and shows
 * progress, and feedback, success and error messages each get their own card. When the view model
 * raises the permission flag, this screen asks for location access and then tells the guard to
 * scan again. One local hint message covers photos with no QR and the result of the permission
 * request.
 */
package com.Lantaren

import android.Manifest
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController

/**
 * ثبت تردد مراجعین: نگهبان از کد QR مراجعه‌کننده (نام کامل;کد ملی;تلفن) عکس می‌گیرد، کد در
 * برنامه خوانده می‌شود و گزارش تردد با موقعیت لحظه‌ای ارسال می‌شود.
 */
@Composable
fun TrafficRegistrationScreen(
    navController: NavHostController,
    userName: String,
    userRole: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The factory lambda runs only when the current ViewModelStoreOwner has no QrScannerViewModel
    // yet, so the view model keeps the context captured at that first composition.
    val viewModel: QrScannerViewModel = viewModel { QrScannerViewModel(context) }

    // The effect is keyed on both values, so the view model's user fields are rewritten whenever
    // the screen composes with a different user or role, and not on every recomposition.
    LaunchedEffect(userName, userRole) {
        viewModel.username.value = userName
        viewModel.userRole.value = userRole
        Log.d("TRAFFIC_APP", "اطلاعات کاربر در ViewModel تنظیم شد: نام=$userName, نقش=$userRole")
    }

    // Reading these through delegation makes the screen recompose whenever the view model changes
    // one of them.
    val isLoading by viewModel.isLoading
    val successMessage by viewModel.successMessage
    val errorMessage by viewModel.errorMessage
    val feedbackMessage by viewModel.immediateFeedbackMessage
    val requestLocationPermission by viewModel.requestLocationPermission
    // پیام‌های خود صفحه: عکس بدون QR و نتیجه درخواست مجوز
    var hintMessage by remember { mutableStateOf<String?>(null) }

    // The callback lowers the flag first, so a later request flips it back to true. The
    // LaunchedEffect then sees a new key and runs again.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        viewModel.requestLocationPermission.value = false
        // The view model drops the scan that asked for the permission, so the QR is scanned again.
        hintMessage = if (granted) "✅ مجوز موقعیت داده شد. دوباره اسکن کنید."
        else "❌ بدون مجوز موقعیت، ثبت تردد ممکن نیست."
    }

    // The effect restarts on every change of the flag but launches the system dialog only on a
    // change to true. The false written by the result callback does nothing.
    LaunchedEffect(requestLocationPermission) {
        if (requestLocationPermission) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    // A null photo means the camera app was closed without a picture.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicturePreview()
    ) { photo ->
        if (photo == null) return@rememberLauncherForActivityResult
        // A photo with no readable code only sets the hint and stops there, so the view model is
        // not called and the guard can take the photo again.
        val hit = decodeQr(photo)
        if (hit == null) {
            hintMessage = "❌ کد QR در عکس پیدا نشد. دوباره عکس بگیرید."
            return@rememberLauncherForActivityResult
        }
        // A successful read clears any earlier hint before the view model's own feedback for the
        // scanned text appears.
        hintMessage = null
        viewModel.showImmediateQrFeedback(hit.text)
        // The decoded text and its bounding box are passed on together, after the immediate
        // feedback call for the same text.
        viewModel.checkLocationPermissionAndFetchForTraffic(hit.text, hit.box)
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "🚶 ثبت تردد مراجعین",
                    style = MaterialTheme.typography.titleLarge.copy(fontFamily = vazir, fontWeight = FontWeight.Bold),
                    color = MaterialTheme.colorScheme.primary
                )
                TextButton(onClick = { navController.popBackStack() }) {
                    Text(text = "بازگشت", fontFamily = vazir)
                }
            }

            UserHeaderCard(name = userName, role = userRole, modifier = Modifier.fillMaxWidth())

            Text(
                text = "از کد QR کارت مراجعه‌کننده عکس بگیرید.",
                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = vazir),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // The button is disabled while isLoading is true, so no new photo can be taken while
            // the view model is working. launch gets null because TakePicturePreview takes no
            // input.
            Button(
                onClick = { cameraLauncher.launch(null) },
                enabled = !isLoading,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .testTag("scan_button")
            ) {
                Text(text = "📷 اسکن QR مراجعه‌کننده", fontFamily = vazir)
            }

            if (isLoading) {
                CircularProgressIndicator()
                Text(text = "در حال دریافت موقعیت و ثبت تردد...", fontFamily = vazir)
            }

            // The cards stack in a fixed order: view-model feedback, local hint, success, then
            // error. Several can show at once, and a blank error string counts as no error.
            feedbackMessage?.let { TrafficMessageCard(it, MaterialTheme.colorScheme.secondaryContainer) }
            hintMessage?.let { TrafficMessageCard(it, MaterialTheme.colorScheme.surfaceVariant) }
            successMessage?.let { TrafficMessageCard(it, Color(0xFFC8E6C9)) }
            errorMessage?.takeIf { it.isNotBlank() }?.let {
                TrafficMessageCard(it, MaterialTheme.colorScheme.errorContainer)
            }
        }
    }
}

// کارت پیام وضعیت زیر دکمه اسکن
@Composable
private fun TrafficMessageCard(text: String, containerColor: Color) {
    // Message kinds differ only in container color; the text color is left to the card's default
    // content color.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = vazir)
        )
    }
}

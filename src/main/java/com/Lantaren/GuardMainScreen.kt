/*
 * Drives a guard's checkpoint round. A camera preview photo is searched for a QR code, instant
 * feedback is shown, and the shared QrScannerViewModel is asked to check location permission and
 * record the scan. Effects first give the view model the user's name, role and saved guard
 * identity, then poll GPS, connectivity and queued-scan state every five seconds for the dashboard
 * composables below to read back. A permission flag set by the view model opens the system prompt
 * and is cleared when the user answers. GuardLocationMap draws the day's route with osmdroid.
 */
package com.Lantaren

import android.Manifest
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import java.io.File
import kotlinx.coroutines.delay
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Polyline

/**
 * صفحه اصلی گشت نگهبان: عکس از QR ایست بازرسی با دوربین گوشی، خواندن کد، دریافت موقعیت و ثبت
 * اسکن؛ داشبورد وضعیت و گزارش‌های ذخیره‌شده در GuardMainScreenCardContent است.
 */
@Composable
fun GuardMainScreen(
    navController: NavHostController,
    themeViewModel: ThemeViewModel,
    userName: String,
    userRole: String
) {
    val context = LocalContext.current
    // The factory lambda runs only when no QrScannerViewModel exists yet for the current
    // ViewModelStoreOwner. Otherwise the existing instance, with its state, is returned.
    val viewModel: QrScannerViewModel = viewModel { QrScannerViewModel(context) }

    // اطلاعات کاربر از ناوبری؛ شناسه و نام نگهبان از اطلاعات ذخیره‌شده هنگام ورود
    LaunchedEffect(userName, userRole) {
        // The effect reruns whenever userName or userRole change, so the view model always holds
        // the values passed by navigation.
        viewModel.username.value = userName
        viewModel.userRole.value = userRole
        // When nothing is saved, the guard id and name stay as they were.
        viewModel.getSavedUserCredentials()?.let { viewModel.setGuardInfo(it.guardId, it.guardName) }
        Log.d("GUARD_MAIN", "اطلاعات کاربر در ViewModel تنظیم شد: نام=$userName, نقش=$userRole")
    }

    // وضعیت GPS، اینترنت و تعداد اسکن‌های در صف هر ۵ ثانیه به‌روز می‌شود
    LaunchedEffect(Unit) {
        // The loop ends when the screen leaves composition, because the effect's coroutine is
        // cancelled at delay. Status shown is at most about five seconds old.
        while (true) {
            viewModel.isGpsOn.value = viewModel.isGpsEnabled(context)
            viewModel.isOnline.value = viewModel.checkInternetConnection()
            viewModel.updatePendingScanCount()
            delay(5000)
        }
    }

    // عکس دوربین: کد QR داخل عکس خوانده و با کادرش برای بررسی موقعیت فرستاده می‌شود
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { photo ->
        if (photo == null) return@rememberLauncherForActivityResult
        // decodeQr yields the code's text and its box in the photo, or null when no code is found.
        // A cancelled capture gives a null photo, which the line above ignores.
        val hit = decodeQr(photo)
        if (hit == null) {
            viewModel.errorMessage.value = "❌ کد QR در عکس پیدا نشد. لطفاً دوباره عکس بگیرید."
        } else {
            // Feedback comes before the location step, so the guard sees the code that was read
            // even while the position is fetched or permission is pending.
            viewModel.showImmediateQrFeedback(hit.text)
            viewModel.checkLocationPermissionAndFetch(hit.text, hit.box)
        }
    }

    // پس از پاسخ کاربر، اسکن دوباره از سوی خود او انجام می‌شود
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The grant result is not inspected. Resetting the flag lets the next true value open the
        // prompt again, and the guard repeats the scan by hand.
        viewModel.requestLocationPermission.value = false
    }
    // Keyed on the flag's value, so the prompt opens each time the flag changes to true.
    LaunchedEffect(viewModel.requestLocationPermission.value) {
        if (viewModel.requestLocationPermission.value) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Scaffold(
            bottomBar = {
                Button(
                    onClick = { cameraLauncher.launch(null) },
                    enabled = !viewModel.isScannerBlocked.value,
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                        .height(56.dp)
                        .testTag("scan_button")
                ) {
                    Icon(Icons.Default.QrCodeScanner, contentDescription = null)
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("اسکن QR ایست بازرسی", fontFamily = vazir, fontWeight = FontWeight.Bold)
                }
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
            ) {
                // پیام فوری خواندن QR و پیام موفقیت ثبت
                listOfNotNull(viewModel.immediateFeedbackMessage.value, viewModel.successMessage.value)
                    .forEach { message ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 20.dp, vertical = 4.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
                        ) {
                            Text(
                                text = message,
                                color = MaterialTheme.colorScheme.onPrimaryContainer,
                                fontSize = 14.sp,
                                modifier = Modifier.padding(12.dp)
                            )
                        }
                    }
                // The rest of the dashboard is built from the same view model and user data.
                GuardMainScreenCardContent(viewModel, userName, userRole, context)
            }
        }
    }
}

@Composable
fun GuardUserInfoContent(userName: String, userRole: String, viewModel: QrScannerViewModel) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("👤 $userName", fontWeight = FontWeight.Bold, fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurface)
        Text("🎖️ نقش: ${RoleUtils.getRoleDisplayName(userRole)}", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // A null guardId shows placeholder text instead of an empty value.
        Text("🆔 شناسه نگهبان: ${viewModel.guardId.value ?: "بدون شناسه"}", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun GuardPendingReminder(viewModel: QrScannerViewModel) {
    val count = viewModel.pendingScanCount.value
    // Nothing is rendered when the queue is empty.
    if (count > 0) {
        Text(
            text = "📦 $count اسکن در انتظار ارسال",
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.SemiBold,
            fontSize = 12.sp
        )
    }
}

@Composable
fun GuardStatusContent(viewModel: QrScannerViewModel) {
    val lastScan = viewModel.lastScanTimeDisplay.value
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("📡 GPS: ${if (viewModel.isGpsOn.value) "روشن" else "خاموش"}", fontSize = 14.sp)
        Text("🌐 اینترنت: ${if (viewModel.isOnline.value) "متصل" else "قطع"}", fontSize = 14.sp)
        Text("🔢 اسکن‌های امروز: ${viewModel.scanCountToday.value}", fontSize = 14.sp)
        // A null or empty time shows a dash.
        Text("🕒 آخرین اسکن: ${if (lastScan.isNullOrEmpty()) "—" else lastScan}", fontSize = 14.sp)
        // Formats with the default locale and one decimal, so 12.345 shows as 12.3. Digits and
        // separator follow the device locale.
        Text("📏 فاصله از اسکن قبلی: ${String.format("%.1f", viewModel.lastMovementDistance.value)} متر", fontSize = 14.sp)
    }
}

@Composable
fun GuardErrorContent(viewModel: QrScannerViewModel) {
    // With a null errorMessage the card shows empty text, so the caller decides when to include
    // it.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
    ) {
        Text(
            text = viewModel.errorMessage.value ?: "",
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 14.sp,
            modifier = Modifier.padding(12.dp)
        )
    }
}

/** نقشه مسیر امروز: کاشی‌ها از MapType و خط مسیر از موقعیت‌های ثبت‌شده در ViewModel. */
@Composable
fun GuardLocationMap(viewModel: QrScannerViewModel) {
    val context = LocalContext.current
    // remember keeps a single MapView across recompositions. The configuration is set in the same
    // block before the view is built, so the view picks up the user agent and cache folders.
    val mapView = remember {
        // osmdroid عامل کاربر و پوشه کش کاشی‌ها را از پیکربندی می‌خواند
        Configuration.getInstance().apply {
            userAgentValue = context.packageName
            // Tiles are stored under the app's cache directory, which the system may clear when
            // space runs low.
            osmdroidBasePath = File(context.cacheDir, "osmdroid")
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }
        MapView(context).apply {
            setTileSource(MapType.NORMAL.tileSource)
            setMultiTouchControls(true)
            // Starting zoom. Later updates move the centre but never change the zoom.
            controller.setZoom(17.0)
        }
    }
    DisposableEffect(mapView) {
        // Detaching when the composable leaves composition releases the map's resources.
        onDispose { mapView.onDetach() }
    }
    // The update lambda runs after the factory and again on recomposition. Each run rebuilds the
    // route from locationHistoryForMap.
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize()) { map ->
        val points = viewModel.locationHistoryForMap.map { GeoPoint(it.latitude, it.longitude) }
        // Old polylines are removed first, so each update leaves a single route line instead of
        // stacking a new one.
        map.overlays.removeAll { it is Polyline }
        map.overlays.add(Polyline(map).apply { setPoints(points) })
        // Centres on the newest point. An empty history leaves the camera where it was.
        points.lastOrNull()?.let { map.controller.setCenter(it) }
        // invalidate forces a redraw with the new overlay.
        map.invalidate()
    }
}

@Composable
fun GuardLoadingPlaceholder() {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
        Spacer(modifier = Modifier.width(12.dp))
        Text("⏳ در حال پردازش...", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun GuardReportButtonLabel(viewModel: QrScannerViewModel) {
    Text(
        text = "📤 ارسال گزارش‌های ذخیره‌شده (${viewModel.pendingScanCount.value})",
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp
    )
}

@Composable
fun GuardClearButtonLabel() {
    Text(
        text = "🗑️ پاک کردن گزارش‌های ذخیره‌شده",
        fontWeight = FontWeight.Bold,
        fontSize = 14.sp
    )
}

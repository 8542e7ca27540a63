/*
 * Defines the app's navigation graph and the role-check splash screen that sits between login and
 * the main panel. AppNavigation creates one NavController and two view models outside the NavHost,
 * then hands the same instances to every destination, so user role and name set on one screen are
 * seen by the rest. The "role_based_home" destination shows RoleBasedHomeScreen, which reads the
 * role and name from QrScannerViewModel and draws a gradient card with a spinner. A LaunchedEffect
 * then navigates to "navigation" after a pause or back to "login" at once. Both branches clear the
 * whole back stack before navigating.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavHostController
import kotlin.random.Random

// فونت وزیر برای کل اپ
val vazir = FontFamily(
    Font(R.font.vazir)
)

/**
 * Role-Based Navigation Router
 *
 * کارکردها:
 * - بررسی اعتبار نقش کاربر
 * - هدایت نقش معتبر به صفحه navigation و نقش نامعتبر به لاگین
 */
@Composable
fun RoleBasedHomeScreen(
    navController: NavHostController,
    viewModel: QrScannerViewModel
) {
    // Read through the State delegate, so any change to the role or name in the view model
    // recomposes this screen and feeds the new value to the effect below.
    val userRole by viewModel.userRole
    val guardName by viewModel.guardName

    // گرادیانت زیبا
    val gradientColors = listOf(
        Color(0xFF667EEA),
        Color(0xFF764BA2),
        Color(0xFFF093FB)
    )

    val cardColor = Color(0xFFFFFFFF)
    val textColor = Color(0xFF2D3748)

    // Keyed on userRole: when the role changes, the running coroutine is cancelled and a new one
    // starts. A pending delayed navigation for the old role therefore never fires.
    LaunchedEffect(userRole) {
        android.util.Log.d("ROLE_ROUTER", "🔍 نقش کاربر: '$userRole', نام: '$guardName'")

        // Only two outcomes exist: a role accepted by RoleUtils.isValidRole goes to the panel
        // after the pause, and anything else, null included, goes straight back to login with no
        // pause.
        if (RoleUtils.isValidRole(userRole)) {
            // Holds the splash for 2000 ms. If the screen leaves composition during this wait, the
            // coroutine is cancelled and the navigate call below is skipped.
            kotlinx.coroutines.delay(2000) // تأخیر برای نمایش لودینگ

            // پاکسازی Back Stack
            navController.navigate("navigation") {
                // Pops up to the graph's own id inclusive, which removes every entry including
                // login and this screen. Pressing back from "navigation" then leaves the graph
                // instead of returning here.
                popUpTo(navController.graph.id) { inclusive = true }
                // Stops a second copy of the destination from being pushed if it is already on
                // top, for example when the effect restarts.
                launchSingleTop = true
            }
        } else {
            android.util.Log.w("ROLE_ROUTER", "❌ نقش نامعتبر یا null: '$userRole' — بازگشت به لاگین")
            // Clears the stack the same way, so the user cannot press back into this screen with
            // an invalid role.
            navController.navigate("login") {
                popUpTo(navController.graph.id) { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // The gradient is given in pixels and ends at y = 800. Below that the default clamp tile mode
    // repeats the last colour, so taller screens end in a plain band.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = gradientColors,
                    startY = 0f,
                    endY = 800f
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Forces right-to-left layout for the Persian content. Row children therefore start at the
        // right edge, and every padding(start = …) below becomes a gap on the right side.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // هدر با نشان سازمان
                AnimatedVisibility(
                    visible = true,
                    enter = fadeIn() + scaleIn(),
                    modifier = Modifier.size(120.dp)
                ) {
                    // With visible fixed at true, the fade-and-scale enter animation runs once,
                    // when this block first appears.
                    Card(
                        shape = CircleShape,
                        colors = CardDefaults.cardColors(
                            containerColor = Color.White.copy(alpha = 0.99f)
                        ),
                        elevation = CardDefaults.cardElevation(
                            defaultElevation = 12.dp
                        )
                    ) {
                        // The 16 dp inner padding keeps the emoji inside the circular card's
                        // clipped edge.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(16.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Vazir is set here as well, even though the text is only an emoji, to
                            // match the font used everywhere else on the screen.
                            Text(
                                text = "🏢",
                                style = MaterialTheme.typography.headlineLarge.copy(
                                    fontFamily = vazir
                                ),
                                modifier = Modifier.size(60.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }

                // کارت خوش‌آمد
                Card(
                    modifier = Modifier
                        .fillMaxWidth(0.85f)
                        .animateContentSize(),
                    shape = RoundedCornerShape(20.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = cardColor
                    ),
                    elevation = CardDefaults.cardElevation(
                        defaultElevation = 16.dp
                    )
                ) {
                    // Vertical spacing of 16 dp separates the title, the divider and the details
                    // block.
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The title reuses the first gradient colour so the card's heading matches
                        // the top of the background.
                        Text(
                            text = "سامانه شهرک‌های صنعتی",
                            style = MaterialTheme.typography.headlineSmall.copy(
                                fontWeight = FontWeight.Bold,
                                color = gradientColors[0],
                                textAlign = TextAlign.Center,
                                fontFamily = vazir
                            ),
                            textAlign = TextAlign.Center
                        )

                        // The divider sits between the title and the details block.
                        Divider(color = Color(0xFFB0BEC5), thickness = 1.dp)

                        Column(
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            // Under RTL the icon is placed on the right and the label sits to its
                            // left.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    text = "👤",
                                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = vazir),
                                    modifier = Modifier.size(28.dp)
                                )
                                // A null guardName is written into the template as the literal
                                // text null, because Kotlin string templates convert null that
                                // way.
                                Text(
                                    text = "کاربر: $guardName",
                                    modifier = Modifier.padding(start = 12.dp),
                                    color = textColor,
                                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = vazir)
                                )
                            }

                            // Same icon-and-label layout as the row above, but for the role.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Known role keys get their own icon. A null or unrecognised role
                                // falls through to the same generic person icon used for the name
                                // row.
                                val roleIcon = when (userRole) {
                                    "manager" -> "👑"
                                    "expert" -> "📊"
                                    "complex" -> "🏗️"
                                    else -> "👤"
                                }
                                // The role icon gets the same 28 dp box as the person icon above,
                                // so both labels start at the same offset.
                                Text(
                                    text = roleIcon,
                                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = vazir),
                                    modifier = Modifier.size(28.dp)
                                )
                                // The label text comes from RoleUtils, while the icon is chosen
                                // locally from the raw key above. The two can differ for the same
                                // role.
                                Text(
                                    text = "نقش: ${RoleUtils.getRoleDisplayName(userRole)}",
                                    modifier = Modifier.padding(start = 12.dp),
                                    color = textColor,
                                    style = MaterialTheme.typography.bodyLarge.copy(fontFamily = vazir)
                                )
                            }
                        }
                    }
                }

                // انیمیشن لودینگ
                Box(
                    modifier = Modifier.size(80.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // No progress value is passed, so the indicator is indeterminate and spins for
                    // as long as the screen stays.
                    CircularProgressIndicator(
                        modifier = Modifier.size(70.dp),
                        color = Color.White,
                        strokeWidth = 4.dp,
                        trackColor = Color.White.copy(alpha = 0.3f)
                    )

                    // Declared after the indicator in the same Box, so the emoji is drawn centred
                    // on top of the ring.
                    Text(
                        text = "⏳",
                        style = MaterialTheme.typography.headlineSmall.copy(fontFamily = vazir),
                        modifier = Modifier.size(40.dp),
                        textAlign = TextAlign.Center
                    )
                }

                // The alpha of 0.9 makes this status line slightly fainter than solid white.
                Text(
                    text = "در حال انتقال به پنل کاربری...",
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium.copy(fontFamily = vazir),
                    modifier = Modifier
                        .fillMaxWidth()
                        .alpha(0.9f),
                    textAlign = TextAlign.Center
                )

                // This caption uses a lower alpha, 0.7, than the status line above it, so it reads
                // as secondary text.
                Text(
                    text = "۳ ثانیه",
                    color = Color.White.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = vazir),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center
                )
            }
        }

        // افکت ذرات پس‌زمینه
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // می‌تونید بعداً گسترش بدید
                }
        ) {
            // Five decorative circles with diameters of 50, 70, 90, 110 and 130 dp (50 + index ×
            // 20). This box is declared after the Column, so the circles are drawn over the card.
            repeat(5) { index ->
                val size = (50 + index * 20).dp
                // remember inside repeat gets one slot per iteration because the call order is
                // fixed. Each circle therefore keeps its random x (0 to 300) and y (0 to 600)
                // across recompositions, and only gets new values when the screen re-enters
                // composition.
                val startX = remember { Random.nextFloat() * 300.dp.value }
                val startY = remember { Random.nextFloat() * 600.dp.value }

                // The stored floats are turned back into dp for the offset. Positions never depend
                // on the actual screen size, so circles can sit partly off smaller screens.
                Box(
                    modifier = Modifier
                        .offset(startX.dp, startY.dp)
                        .size(size)
                        .background(
                            color = Color.White.copy(alpha = 0.1f),
                            shape = CircleShape
                        )
                )
            }
        }
    }
}

/**
 * Role-Based Navigation Graph
 *
 * مدیریت ناوبری صفحات اصلی و سرویس‌های صنعتی
 */
@Composable
fun AppNavigation() {
    // Remembered here, above the NavHost, so every destination shares one controller and its back
    // stack.
    val navController = rememberNavController()
    // Captured once so it can be passed to the view model factory below.
    val context = LocalContext.current

    // Like sharedViewModel, this is requested outside the NavHost. It is resolved from the owner
    // enclosing the graph rather than from each back stack entry, so every route gets the same
    // instance.
    val themeViewModel: ThemeViewModel = viewModel()
    // The factory lambda only runs when no instance exists yet in that owner. Later recompositions
    // get the existing view model, which holds the shared role and guard name.
    val sharedViewModel: QrScannerViewModel = viewModel {
        QrScannerViewModel(context)
    }

    // Login is the first destination. RoleBasedHomeScreen later clears the stack back past it.
    NavHost(
        navController = navController,
        startDestination = "login"
    ) {
        // صفحه لاگین
        composable("login") { LoginComposable(sharedViewModel, navController, it) }

        // صفحه ثبت ورود خروج
        composable("traffic_registration") {
            // The route function returns another function, which is then called with the
            // destination's receiver scope (this) and its back stack entry (it).
            TrafficRegistrationRoute(sharedViewModel, navController, themeViewModel)(this, it)
        }

        // صفحه نقش‌های کاربری
        composable("role_based_home") {
            // Observed here as well so that the key below can react to role changes.
            val userRole by sharedViewModel.userRole

            // A new role throws away this subtree and builds it again. Remembered values such as
            // the circle positions are reset, and the effect starts over for the new role.
            key(userRole) {
                RoleBasedHomeScreen(navController, sharedViewModel)
            }
        }

        // صفحه اسمارت چاه
        composable("well_info?userName={userName}&userRole={userRole}") { backStackEntry ->
            val userName = backStackEntry.arguments?.getString("userName") ?: ""
            // Query parameters are read back as strings, and a missing value falls back to an
            // empty string instead of null.
            val userRole = backStackEntry.arguments?.getString("userRole") ?: ""

            WellInfoScreen(
                themeViewModel = themeViewModel,
                navController = navController,
                userName = userName,
                userRole = userRole
            )
        }

        // This is the destination RoleBasedHomeScreen opens for a valid role, after clearing the
        // back stack.
        composable("navigation") { NavigationRoute(sharedViewModel, navController, themeViewModel)(this, it) }

        // صفحه گزارش نگهبان
        composable("guard") { GuardMainRoute(sharedViewModel, navController, themeViewModel)(this, it) }

        // صفحه گزارش سرویس ماهیانه
        composable("service_report") { ServiceReportRoute(sharedViewModel, navController, themeViewModel)(this, it) }

        // صفحه فرم ثبت رویداد
        composable("incident_report") { IncidentReportRoute(sharedViewModel, navController, themeViewModel)(this, it) }

        // صفحه گزارش مدیریت
        composable("manager_report") {
            // Both values come from the shared view model, so they reflect whatever login last
            // stored.
            val userName by sharedViewModel.guardName
            val userRole by sharedViewModel.userRole
            // Null values are replaced with Persian placeholders so the report screen always gets
            // non-null strings.
            ManagerReportScreen(navController, themeViewModel, userName ?: "کاربر", userRole ?: "نقش نامشخص")
        }

        // صفحه اصلی اپ صنعتی
        composable("industrial_app_main") {
            // The back stack entry is passed on, as with the other screens built from a composable
            // function.
            IndustrialHomeComposable(sharedViewModel, navController, themeViewModel, it)
        }

        // صفحه اپ شهری
        composable("city_app") {
            // The city screen takes the same shared view models as the industrial home screen.
            CityManagementComposable(sharedViewModel, navController, themeViewModel, it)
        }

        // صفحات جایگزین برای سرویس‌های صنعتی
        composable("request_services") {
            // These routes share ScreenWithTitleComposable and differ only by title.
            ScreenWithTitleComposable(sharedViewModel, navController, themeViewModel, "🔧 درخواست خدمات شهرکی", it)
        }

        // Same shared composable as the route above, with only the heading text changed.
        composable("reserve_facilities") {
            ScreenWithTitleComposable(sharedViewModel, navController, themeViewModel, "📅 رزرو سالن‌ها و امکانات مشترک", it)
        }

        // The page built for this route is identical apart from its title.
        composable("post_job_or_material") {
            ScreenWithTitleComposable(sharedViewModel, navController, themeViewModel, "👥 اعلام نیاز به نیرو یا مواد اولیه", it)
        }

        // Only the title differs from the other routes in this group.
        composable("contact_management") {
            ScreenWithTitleComposable(sharedViewModel, navController, themeViewModel, "📞 ارتباط با مدیریت و واحدها", it)
        }

        // The last route in the shared-title group.
        composable("b2b_marketplace") {
            ScreenWithTitleComposable(sharedViewModel, navController, themeViewModel, "🛒 بازار داخلی شهرک — B2B Marketplace", it)
        }

        // صفحات تستی
        composable("page_2") { SecondPageComposable(navController, themeViewModel, it) }

        // Like page_2, this test page takes no shared QrScannerViewModel, only the navigation
        // controller and theme.
        composable("page_3") { ThirdPageComposable(navController, themeViewModel, it) }
    }
}

/*
 * Builds the main menu shown after sign-in: a right-to-left column on a vertical gradient, with a
 * header card for the user's name and role. Below it comes one NavigationButton for each section
 * that RoleUtils says the role may open, each navigating by a plain route string. The traffic
 * entry and the sign-out entry are shown for every role. Sign-out clears the credentials held by
 * the QrScannerViewModel before it moves to the login route.
 */
package com.Lantaren

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

/**
 * منوی اصلی: یک دکمه برای هر بخشی که نقش کاربر به آن دسترسی دارد (RoleUtils)، و خروج از حساب.
 */
@Composable
fun NavigationScreen(
    navController: NavHostController,
    @Suppress("UNUSED_PARAMETER") themeViewModel: ThemeViewModel,
    viewModel: QrScannerViewModel,
    userName: String,
    userRole: String
) {
    // The first gradient color also colors the user's name in the header card.
    val gradientColors = listOf(Color(0xFF667EEA), Color(0xFF764BA2))

    // LayoutDirection.Rtl is forced on everything below, so rows and alignment run right to left
    // for the Persian labels whatever the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Modifier order matters here. The background sits outside the scroll, so the gradient
        // fills the fixed viewport. The padding comes after verticalScroll, so the 24.dp inset
        // scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(brush = Brush.verticalGradient(colors = gradientColors))
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // هدر: نام و نقش کاربر
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 12.dp)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "👤 $userName",
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontFamily = vazir,
                            fontWeight = FontWeight.Bold,
                            color = gradientColors[0]
                        ),
                        textAlign = TextAlign.Center
                    )
                    // The stored role string is shown through RoleUtils.getRoleDisplayName, not as
                    // it is stored.
                    Text(
                        text = "نقش: ${RoleUtils.getRoleDisplayName(userRole)}",
                        style = MaterialTheme.typography.bodyLarge.copy(fontFamily = vazir),
                        color = Color(0xFF2D3748)
                    )
                }
            }

            // This label is white because it sits directly on the gradient, unlike the header text
            // inside the white card.
            Text(
                text = "منوی اصلی",
                style = MaterialTheme.typography.titleMedium.copy(fontFamily = vazir, fontWeight = FontWeight.Bold),
                color = Color.White,
                modifier = Modifier.padding(top = 8.dp)
            )

            // One check unlocks three entries at once: guard patrol, service report and incident
            // report.
            if (RoleUtils.canAccessGuardFeatures(userRole)) {
                // Routes are plain strings. A route that is missing from the navigation graph
                // makes navigate throw IllegalArgumentException when the button is tapped.
                NavigationButton(
                    icon = Icons.Default.Person,
                    text = "🛡️ نگهبانی و گشت‌زنی",
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    onClick = { navController.navigate("guard") },
                    elevation = 6.dp
                )
                NavigationButton(
                    icon = Icons.Default.Build,
                    text = "🛠️ گزارش خدمات",
                    containerColor = MaterialTheme.colorScheme.primaryContainer,
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                    onClick = { navController.navigate("service_report") }
                )
                NavigationButton(
                    icon = Icons.Default.Warning,
                    text = "🚨 ثبت رویداد",
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                    onClick = { navController.navigate("incident_report") }
                )
            }

            // The remaining sections each have their own check, so a role can see any mix of the
            // city, industrial and manager-report entries. A role that passes none of the checks
            // still gets the traffic and sign-out entries.
            if (RoleUtils.canAccessCityManagement(userRole)) {
                NavigationButton(
                    icon = Icons.Default.Map,
                    text = "🏘️ مدیریت شهرک",
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    onClick = { navController.navigate("city_app") }
                )
            }

            if (RoleUtils.canAccessIndustrialFeatures(userRole)) {
                NavigationButton(
                    icon = Icons.Default.Home,
                    text = "🏭 واحدهای صنعتی",
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                    contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                    onClick = { navController.navigate("industrial_app_main") }
                )
            }

            if (RoleUtils.canAccessManagerReport(userRole)) {
                NavigationButton(
                    icon = Icons.Default.Star,
                    text = "📋 گزارش مدیریتی",
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                    onClick = { navController.navigate("manager_report") }
                )
            }

            // This screen is reached only with a valid role, and every valid role registers traffic.
            NavigationButton(
                icon = Icons.Default.DateRange,
                text = "🚗 ثبت تردد",
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { navController.navigate("traffic_registration") }
            )

            // With the column's 12.dp spacing on both sides of this spacer, the gap before
            // sign-out is 12 + 16 + 12 = 40.dp, which sets it apart from the 12.dp between the
            // other entries.
            Spacer(Modifier.height(16.dp))

            // Both clear calls run before navigate, so the view model's login and saved user
            // credentials are already cleared when the login route is requested. NavigateOptions
            // supplies the options for this navigation.
            NavigationButton(
                icon = Icons.AutoMirrored.Filled.ExitToApp,
                text = "🚪 خروج از حساب",
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
                onClick = {
                    viewModel.clearLoginCredentials()
                    viewModel.clearSavedUserCredentials()
                    navController.navigate("login", NavigateOptions)
                }
            )
        }
    }
}

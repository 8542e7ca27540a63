/*
 * Two Compose menu screens, a city-services menu and an industrial-unit menu, each draw a bold
 * title above a column of NavigationButtons inside a scrolling, full-screen Box. Each forward
 * button calls navController.navigate with a route string ending in
 * "?userName=$userName&userRole=$userRole", so the destination gets both values as query
 * arguments; the last button pops the back stack. The screens keep no state of their own apart
 * from the remembered scroll position. themeViewModel is accepted but never read.
 */
package com.Lantaren

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.filled.Water
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * CityAppScreen
 *
 * Main screen with 4 buttons for city services:
 * - Guard and patrol
 * - Fire service and incident reports
 * - Well information
 * - Daily service reports
 *
 * Uses NavigationButton component for all buttons.
 * Centered, scrollable layout with Farsi labels.
 *
 * Parameters:
 * @param navController: Navigation controller (required)
 * @param userName: User name, forwarded in navigation routes
 * @param userRole: User role, forwarded in navigation routes
 */
@Composable
fun CityAppScreen(
    navController: NavController,
    @Suppress("UNUSED_PARAMETER") themeViewModel: ThemeViewModel,
    userName: String,
    userRole: String,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first in the chain, so anything the caller adds applies outside
    // this layout. Background is set before padding, so the background color also fills the 24dp
    // padded margin instead of leaving it uncolored.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color = MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // verticalScroll with rememberScrollState keeps the scroll offset across recompositions
        // and makes the lower buttons reachable on short screens. Arrangement.Top stacks the
        // children from the top rather than spreading them over the height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // copy() takes the theme's headlineSmall and overrides only color and weight, so the
            // font family and size still follow the MaterialTheme typography.
            Text(
                text = "🏘️ شهرک صنعتی",
                style = MaterialTheme.typography.headlineSmall.copy(
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 16.dp)
            )

            // Guard and patrol — primaryContainer
            NavigationButton(
                icon = Icons.Default.Person,
                text = "🛡️ نگهبانی و گشت زنی",
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                onClick = { navController.navigate("guard?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 6.dp
            )

            // Incident report — tertiaryContainer
            NavigationButton(
                icon = Icons.Default.Warning,
                text = "🚨 آتش نشانی و ثبت وقایع",
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = { navController.navigate("incident_report?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 4.dp
            )

            // Well information — secondaryContainer
            NavigationButton(
                icon = Icons.Default.Water,
                text = "📊 اطلاعات چاه‌ها",
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                onClick = { navController.navigate("well_info?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 4.dp
            )

            // The daily service report button reuses primaryContainer, the same colors as the
            // guard button, but with the lower 4dp elevation. With userName "u1" and userRole
            // "admin", a tap navigates to "service_report?userName=u1&userRole=admin".
            NavigationButton(
                icon = Icons.Default.Build,
                text = "🛠️ گزارش خدمات روزانه",
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
                onClick = { navController.navigate("service_report?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 4.dp
            )

            // The 32dp gap sets the back button apart from the four service buttons above it.
            Spacer(Modifier.height(32.dp))

            // Back — surfaceContainer
            NavigationButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                text = "↩️ بازگشت به منوی اصلی",
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { navController.popBackStack() },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 4.dp
            )
        }
    }
}

/**
 * IndustrialAppMainScreen
 *
 * Main screen for industrial units.
 * Shows a welcome message with userName.
 * Uses NavigationButton with Farsi labels.
 *
 * Parameters:
 * @param navController: Navigation controller
 * @param themeViewModel: Theme management (unused)
 * @param userName: User name
 * @param userRole: User role
 */
@Composable
fun IndustrialAppMainScreen(
    navController: NavController,
    @Suppress("UNUSED_PARAMETER") themeViewModel: ThemeViewModel,
    userName: String,
    userRole: String,
    modifier: Modifier = Modifier
) {
    // The layout repeats CityAppScreen's: a padded, background-filled Box that holds a scrolling,
    // center-aligned Column.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(color = MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp, vertical = 24.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The greeting inserts userName directly into the title, and it uses the secondary
            // color where CityAppScreen's title uses primary.
            Text(
                text = "🏭 واحد صنعتی — $userName عزیز",
                style = MaterialTheme.typography.headlineSmall.copy(
                    color = MaterialTheme.colorScheme.secondary,
                    fontWeight = FontWeight.Bold
                ),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(vertical = 16.dp)
            )

            // Request services — surfaceContainer
            NavigationButton(
                icon = Icons.Default.History,
                text = "🔧 درخواست خدمات شهرکی (تعمیرات، امنیت، آتش‌نشانی)",
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { navController.navigate("request_services?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 2.dp
            )

            // The reservation button shares the surfaceContainer colors and 2dp elevation of the
            // service-request button above it, so the four request-style entries look like one
            // group. A tap navigates to the reserve_facilities route.
            NavigationButton(
                icon = Icons.Default.Map,
                text = "📅 رزرو سالن‌های جلسه، انبار مشترک، دستگاه‌های اشتراکی",
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { navController.navigate("reserve_facilities?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 2.dp
            )

            // This button navigates to post_job_or_material and forwards the same two query
            // arguments as the other buttons.
            NavigationButton(
                icon = Icons.Default.Person,
                text = "👥 اعلام نیاز به نیروی کار یا خرید مواد اولیه از سایر واحدها",
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { navController.navigate("post_job_or_material?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 2.dp
            )

            // This button uses the same Person icon as the button above it, so only its label and
            // its contact_management route tell the two apart.
            NavigationButton(
                icon = Icons.Default.Person,
                text = "📞 ارتباط مستقیم با مدیریت شهرک و دیگر واحدها",
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { navController.navigate("contact_management?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 2.dp
            )

            // The 24dp gap separates the four request buttons from the marketplace entry that
            // follows.
            Spacer(Modifier.height(24.dp))

            // The marketplace button uses tertiaryContainer colors and 4dp elevation instead of
            // the group's 2dp, which makes it stand out from the buttons above. With userName "u1"
            // and userRole "unit", a tap navigates to "b2b_marketplace?userName=u1&userRole=unit".
            NavigationButton(
                icon = Icons.Default.Build,
                text = "🛒 بازار داخلی شهرک — فروش مواد، ضایعات، ماشین‌آلات دست دوم",
                containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                contentColor = MaterialTheme.colorScheme.onTertiaryContainer,
                onClick = { navController.navigate("b2b_marketplace?userName=$userName&userRole=$userRole") },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 4.dp
            )

            // The 32dp spacer matches the gap before the back button on CityAppScreen, so both
            // screens place their back button the same way.
            Spacer(Modifier.height(32.dp))

            // popBackStack returns to whatever destination is below this screen on the back stack,
            // and its Boolean result is ignored. Unlike the other buttons, it passes no userName
            // or userRole.
            NavigationButton(
                icon = Icons.AutoMirrored.Filled.ArrowBack,
                text = "↩️ بازگشت به منوی اصلی",
                containerColor = MaterialTheme.colorScheme.surfaceContainer,
                contentColor = MaterialTheme.colorScheme.onSurface,
                onClick = { navController.popBackStack() },
                modifier = Modifier.padding(vertical = 6.dp),
                elevation = 4.dp
            )
        }
    }
}

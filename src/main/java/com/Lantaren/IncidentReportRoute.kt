/*
 * Guards the incident report destination: the role from the shared QrScannerViewModel must pass
 * RoleUtils.canAccessGuardFeatures, or else an access-denied EmptyPage is shown and the report
 * screen is skipped.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// مسیر گزارش حادثه
internal class IncidentReportRoute(
    private val sharedViewModel: QrScannerViewModel,
    private val navController: NavHostController,
    private val themeViewModel: ThemeViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Both values are Compose state reads, so a change to either triggers a recomposition that
        // runs the gate again.
        val userRole by sharedViewModel.userRole
        val userName by sharedViewModel.guardName
        val canAccess: Boolean = RoleUtils.canAccessGuardFeatures(userRole)

        if (!canAccess) {
            EmptyPage(
                title = "❌ دسترسی غیرمجاز",
                navController = navController,
                themeViewModel = themeViewModel
            )
            return
        }

        // A null name or role is replaced with a fallback label before it reaches
        // IncidentReportScreen.
        val currentUserName: String = userName ?: "کاربر"
        val currentUserRole: String = userRole ?: "نگهبان"
        IncidentReportScreen(
            navController,
            themeViewModel,
            currentUserName,
            currentUserRole
        )
    }
}

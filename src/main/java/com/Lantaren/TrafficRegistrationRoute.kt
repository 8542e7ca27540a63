/*
 * Lets any role accepted by RoleUtils.isValidRole reach TrafficRegistrationScreen. When the role
 * is not accepted, it shows the same access-denied EmptyPage as the guard routes.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// مسیر ثبت تردد
internal class TrafficRegistrationRoute(
    private val sharedViewModel: QrScannerViewModel,
    private val navController: NavHostController,
    private val themeViewModel: ThemeViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val userRole by sharedViewModel.userRole
        val userName by sharedViewModel.guardName
        // This route checks isValidRole, not canAccessGuardFeatures, so the roles admitted are
        // whatever RoleUtils treats as valid.
        val isValidRole: Boolean = RoleUtils.isValidRole(userRole)

        if (!isValidRole) {
            EmptyPage(
                title = "❌ دسترسی غیرمجاز",
                navController = navController,
                themeViewModel = themeViewModel
            )
            return
        }

        val currentUserName: String = userName ?: "کاربر"
        val currentUserRole: String = userRole ?: "کاربر"
        // ThemeViewModel is used only by the error page. The registration screen receives just the
        // controller, name and role, with nulls for both mapped to the same fallback label.
        TrafficRegistrationScreen(
            navController,
            currentUserName,
            currentUserRole
        )
    }
}

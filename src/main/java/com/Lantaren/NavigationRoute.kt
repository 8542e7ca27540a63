/*
 * Shows the navigation screen for any role that RoleUtils.isValidRole accepts, and an invalid-role
 * EmptyPage otherwise. Unlike the guard routes, it also passes the shared QrScannerViewModel on to
 * NavigationScreen.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// مسیر ناوبری بر اساس نقش کاربر
internal class NavigationRoute(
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
        val isValidRole: Boolean = RoleUtils.isValidRole(userRole)

        // When the check fails, the error page is the only content, and the return skips
        // NavigationScreen.
        if (!isValidRole) {
            EmptyPage(
                title = "❌ نقش نامعتبر",
                navController = navController,
                themeViewModel = themeViewModel
            )
            return
        }

        // The name and role fallbacks are applied inline here, and the role fallback label differs
        // from the one the guard routes use.
        NavigationScreen(
            navController,
            themeViewModel,
            sharedViewModel,
            userName ?: "کاربر",
            userRole ?: "نقش نامشخص"
        )
    }
}

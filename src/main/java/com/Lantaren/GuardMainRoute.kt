/*
 * Decides what the guard main destination shows: it checks the role held in the shared
 * QrScannerViewModel with RoleUtils.canAccessGuardFeatures, then renders either an access-denied
 * EmptyPage or GuardMainScreen with the current name and role.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class GuardMainRoute(
    private val sharedViewModel: QrScannerViewModel,
    private val navController: NavHostController,
    private val themeViewModel: ThemeViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // These are State delegates, so a role or name change in the view model recomposes this
        // route and repeats the check.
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

        // A null name or role becomes a fixed fallback label, so the screen always gets non-null
        // strings.
        val currentUserName: String = userName ?: "کاربر"
        val currentUserRole: String = userRole ?: "نگهبان"
        GuardMainScreen(
            navController,
            themeViewModel,
            currentUserName,
            currentUserRole
        )
    }
}

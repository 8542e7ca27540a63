/*
 * Forwards the role-based home destination straight to RoleBasedHomeScreen with the nav controller
 * and shared QrScannerViewModel, with no role check or state reads of its own.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// مسیر خانه بر اساس نقش کاربر
internal class RoleBasedHomeRoute(
    private val navController: NavHostController,
    private val sharedViewModel: QrScannerViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        RoleBasedHomeScreen(
            navController,
            sharedViewModel
        )
    }
}

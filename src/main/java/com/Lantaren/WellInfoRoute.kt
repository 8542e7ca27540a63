/*
 * Builds the well info screen from navigation arguments rather than view model state: userName and
 * userRole are read from the back stack entry's Bundle.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class WellInfoRoute(
    private val navController: NavHostController,
    private val themeViewModel: ThemeViewModel
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val arguments = backStackEntry.arguments
        // A missing Bundle or key yields a fallback label, so WellInfoScreen always gets non-null
        // strings.
        val user = arguments?.getString("userName") ?: "ناشناس"
        val role = arguments?.getString("userRole") ?: "کاربر"
        WellInfoScreen(
            navController,
            themeViewModel,
            user,
            role
        )
    }
}

/*
 * Shows a placeholder page with a title supplied by the caller. Only roles that RoleUtils allows
 * into industrial features see it, and other roles get EmptyPage with a fixed message. The role is
 * read as Compose state, so the check reruns when it changes.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.ScreenWithTitleComposable(sharedViewModel: QrScannerViewModel, navController: NavHostController, themeViewModel: ThemeViewModel, title: String, backStackEntry: NavBackStackEntry) {
    // Get user role from shared ViewModel
    val actualUserRole by sharedViewModel.userRole
    
    // Check if user has access to industrial features
    if (!RoleUtils.canAccessIndustrialFeatures(userRole = actualUserRole)) {
        EmptyPage(
            title = "❌ فقط مدیران کارخانه یا مدیر ارشد دسترسی دارند", 
            navController = navController, 
            themeViewModel = themeViewModel
        )
        // Returning here keeps the titled page from also being composed below the denial page.
        return
    }

    EmptyPage( 
        title = title, 
        navController = navController, 
        themeViewModel = themeViewModel 
    )
}

/*
 * Gates the city management screen on the user's role. It reads role and name from the shared
 * QrScannerViewModel as Compose state, so the check reruns when either changes. RoleUtils decides
 * access: denied users see EmptyPage with a fixed message, and others get CityAppScreen.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.CityManagementComposable(sharedViewModel: QrScannerViewModel, navController: NavHostController, themeViewModel: ThemeViewModel, backStackEntry: NavBackStackEntry) {
    // Get user role and name from shared ViewModel
    val actualUserRole by sharedViewModel.userRole
    val actualUserName by sharedViewModel.guardName
    
    // Check if user has access to city management features
    if (!RoleUtils.canAccessCityManagement(userRole = actualUserRole)) {
        EmptyPage(
            title = "❌ فقط نگهبان، سرپرست، مدیر انتظامات و مدیر ارشد دسترسی دارند", 
            navController = navController, 
            themeViewModel = themeViewModel
        )
        // The early return ends composition here, so CityAppScreen is never built for a denied
        // role.
        return
    }

    // A null name or role falls back to a fixed default. A null role reaches this point only if
    // RoleUtils accepts null.
    CityAppScreen( 
        navController = navController, 
        themeViewModel = themeViewModel, 
        userName = actualUserName ?: "کاربر", 
        userRole = actualUserRole ?: "مدیر انتظامات" 
    )
}

/*
 * Shows the login screen backed by the shared view model. On success, LoginSuccessHandler stores
 * the user's id, name and role there, saves them locally and navigates to the role-based home.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.LoginComposable(sharedViewModel: QrScannerViewModel, navController: NavHostController, backStackEntry: NavBackStackEntry) {

    LoginScreen( 
        viewModel = sharedViewModel, 
        onLoginSuccess = LoginSuccessHandler( 
            sharedViewModel = sharedViewModel, 
            navController = navController 
        ) 
    )
}

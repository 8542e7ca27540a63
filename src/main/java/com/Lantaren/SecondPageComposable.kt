/*
 * Renders EmptyPage with a fixed placeholder title and no role check. Any user who navigates to
 * this route sees it, whatever role the shared state holds.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
internal fun AnimatedContentScope.SecondPageComposable(navController: NavHostController, themeViewModel: ThemeViewModel, backStackEntry: NavBackStackEntry) {

    EmptyPage( 
        title = "📄 صفحه دوم (خالی)", 
        navController = navController, 
        themeViewModel = themeViewModel 
    )
}

/*
 * Renders EmptyPage with a fixed placeholder title and no role check. Any user reaching this route
 * sees it, regardless of the role held in shared state.
 */
package com.Lantaren

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.ThirdPageComposable(navController: NavHostController, themeViewModel: ThemeViewModel, backStackEntry: NavBackStackEntry) {

    EmptyPage( 
        title = "📄 صفحه سوم (خالی)", 
        navController = navController, 
        themeViewModel = themeViewModel 
    )
}

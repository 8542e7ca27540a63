/*
 * Starts the app by setting Compose content that wraps AppNavigation in a Material theme, choosing
 * the dark or light color scheme from the ThemeViewModel's isDarkTheme value each time this
 * content composes.
 */
package com.Lantaren

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.lifecycle.viewmodel.compose.viewModel

// نقطه شروع اپلیکیشن: تم بر اساس حالت سیستم و گراف ناوبری
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() with no owner uses the activity here, so the same ThemeViewModel
            // survives configuration changes such as rotation.
            val themeViewModel: ThemeViewModel = viewModel()
            themeViewModel.observeSystemTheme()
            MaterialTheme(colorScheme = if (themeViewModel.isDarkTheme.value) darkColorScheme() else lightColorScheme()) {
                AppNavigation()
            }
        }
    }
}

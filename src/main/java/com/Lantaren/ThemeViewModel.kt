/*
 * Holds a dark-theme flag as Compose state and syncs it to the system night mode whenever a
 * composable calls observeSystemTheme.
 */
package com.Lantaren

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel

// مدیریت وضعیت تم
class ThemeViewModel : ViewModel() {
    private val _isDarkTheme = mutableStateOf(false) // پیش‌فرض روشن
    val isDarkTheme: State<Boolean> = _isDarkTheme

    @Composable
    fun observeSystemTheme() {
        val context = LocalContext.current
        // remember keeps the first reading across recompositions, so later recompositions reuse
        // that cached night-mode value.
        val currentNightMode = remember {
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        }
        val isSystemDark = currentNightMode == Configuration.UI_MODE_NIGHT_YES

        // Writing only on a difference avoids a needless state write that would invalidate readers
        // of isDarkTheme.
        if (_isDarkTheme.value != isSystemDark) {
            _isDarkTheme.value = isSystemDark
        }
    }
}

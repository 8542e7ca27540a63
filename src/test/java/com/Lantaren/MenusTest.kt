/*
 * Tests navigation through MainActivity. A guard reaches the well page through the city menu and
 * comes back with the system back action. A factory manager opens the internal market from the
 * industrial page and returns. A guard is refused by the industrial page itself; that test
 * replaces the activity's content with a one-route NavHost so the page runs with the logged-in
 * view model without any menu path.
 */
package com.Lantaren

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MenusTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * substring matching tolerates extra text in labels; any failure of the scroll is ignored so
     * the click still happens.
     */
    private fun click(text: String) =
        compose.onNodeWithText(text, substring = true).apply { runCatching { performScrollTo() } }.performClick()

    @Test
    fun guardReachesWellReportThroughCityMenuAndComesBack() {
        compose.login("guard1", "1234")
        compose.openFromMenu("🏘️ مدیریت شهرک")
        compose.waitForText("🏘️ شهرک صنعتی")
        click("📊 اطلاعات چاه‌ها")
        compose.waitForText("🌊 ارتفاع سطح آب مخزن")
        // The back press goes through the activity's dispatcher on the UI thread, as a system back
        // does.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("🛠️ گزارش خدمات روزانه")
    }

    @Test
    fun factoryManagerOpensIndustrialPageAndReturns() {
        compose.login("factory", "5555")
        compose.openFromMenu("🏭 واحدهای صنعتی")
        compose.waitForText("🏭 واحد صنعتی — factory عزیز")
        click("🛒 بازار داخلی شهرک")
        // The market page is checked by its heading.
        compose.waitForText("B2B Marketplace")
        click("بازگشت")
        compose.waitForText("📞 ارتباط مستقیم با مدیریت شهرک")
    }

    @Test
    fun guardSentToIndustrialMenuIsRefused() {
        compose.login("guard1", "1234")
        compose.waitForText("🏘️ مدیریت شهرک")
        assertTrue(compose.onAllNodesWithText("🏭 واحدهای صنعتی").fetchSemanticsNodes().isEmpty())
        // The menu offers no way there; the logged-in app state (the activity's shared view model)
        // is sent to the route directly.
        val shared = ViewModelProvider(compose.activity)[QrScannerViewModel::class.java]
        compose.runOnUiThread {
            compose.activity.setContent {
                val nav = rememberNavController()
                NavHost(nav, "industrial_app_main") {
                    // viewModel() supplies a separate view model for the third argument, and it is
                    // the route's back stack entry.
                    composable("industrial_app_main") { IndustrialHomeComposable(shared, nav, viewModel(), it) }
                }
            }
        }
        // The page itself checks the role and shows the refusal instead of its content.
        compose.waitForText("❌ فقط مدیران کارخانه یا مدیر ارشد دسترسی دارند")
        assertTrue(compose.onAllNodesWithText("🛒 بازار داخلی", substring = true).fetchSemanticsNodes().isEmpty())
    }
}

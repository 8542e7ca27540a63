/*
 * Tests the login flow through MainActivity against the stub backend. It covers role-based menus,
 * server and local refusals, a role that leads nowhere, credentials kept across a restart and
 * cleared by logout, the forced-update dialog and the view model's user list. Some of this work
 * runs on IO threads and on the main looper, outside what the Compose rule waits for. runUntil
 * therefore advances the compose clock, idles the main looper and sleeps in small steps until a
 * condition holds. Saved state is read straight from SharedPreferences and the DataStore.
 */
package com.Lantaren

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.Lantaren.stub.Backend
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * This is the same application context the activity uses, so the preference files read here
     * are the app's own.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val logout = "🚪 خروج از حساب"
    /**
     * Every guard sees these menu buttons; managerButtons appear only for manager roles.
     */
    private val guardButtons = listOf("🛡️ نگهبانی و گشت‌زنی", "🛠️ گزارش خدمات", "🚨 ثبت رویداد", "🏘️ مدیریت شهرک", "🚗 ثبت تردد")
    private val managerButtons = listOf("🏭 واحدهای صنعتی", "📋 گزارش مدیریتی")
    private val updateTitle = "به‌روزرسانی اجباری"

    /**
     * Unlike assertExists, this returns false instead of failing when the text is absent.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Lets the app (compose clock, main looper, IO threads) run until [done], at most 10 s of app time. */
    private fun runUntil(what: String, done: () -> Boolean) {
        // 200 rounds of 50 ms give at most 10 s of app time; the 10 ms real sleep gives IO threads
        // a chance to finish between rounds.
        repeat(200) {
            if (done()) return
            compose.mainClock.advanceTimeBy(50)
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        // The failure message includes the current username field text to help tell which screen
        // the app was on.
        throw AssertionError("not reached: $what (username field: ${usernameField()})")
    }

    /**
     * Each check adds 50 ms to t. For pause(1000), the 21st check sees t = 1050 > 1000 and returns
     * after 20 rounds, exactly 1000 ms of app time; pauses of 10 s or more hit runUntil's limit.
     */
    private fun pause(ms: Long) { var t = 0L; runUntil("pause") { t += 50; t > ms } }

    /**
     * A successful login stores the username in the UserCredentials preference file, apart from
     * the DataStore.
     */
    private fun savedUser() = app.getSharedPreferences("UserCredentials", Context.MODE_PRIVATE).getString("username", null)
    private fun versionCheckTime() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getLong("last_version_check_time", 0L)
    /**
     * Gives null when no login field is on screen, otherwise the text of the first node tagged
     * login_username.
     */
    private fun usernameField() = compose.onAllNodes(hasTestTag("login_username")).fetchSemanticsNodes()
        .firstOrNull()?.config?.getOrNull(SemanticsProperties.EditableText)?.text

    /** A new start of the app: the running activity ends and a fresh MainActivity opens. */
    private fun restartApp(): ActivityScenario<MainActivity> {
        // Closing the rule's scenario destroys the activity; the new launch must rebuild from
        // saved state only, and callers close it with use.
        compose.activityRule.scenario.close()
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun guardLogsInSeesRoleScreenThenGuardMenu() {
        compose.login("guard1", "1234")
        // The redirect screen with user and role comes first, and the menu follows after it.
        compose.waitForText("در حال انتقال به پنل کاربری")
        compose.onNodeWithText("کاربر: guard1").assertExists()
        compose.onNodeWithText("نقش: نگهبان").assertExists()
        compose.waitForText(logout)
        guardButtons.forEach { compose.onNodeWithText(it).assertExists() }
        managerButtons.forEach { compose.onNodeWithText(it).assertDoesNotExist() }
        // Only a successful login writes the saved user.
        assertEquals("guard1", savedUser())
    }

    @Test
    fun topManagerMenuHasEveryButton() {
        // The top-manager role sees the guard buttons and the manager buttons.
        compose.login("boss", "4321")
        compose.waitForText(logout)
        compose.onNodeWithText("نقش: مدیر ارشد").assertExists()
        (guardButtons + managerButtons).forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun wrongPasswordShowsServerMessage() {
        // The server refuses, its message is shown, the login button stays, and no user is saved.
        compose.login("guard1", "9999")
        compose.waitForText("نام کاربری یا رمز عبور اشتباه است")
        compose.onNodeWithTag("login_button").assertExists()
        assertNull(savedUser())
    }

    @Test
    fun emptyPasswordIsRefusedWithoutRequest() {
        // An empty password is refused on the device before any request.
        compose.login("guard1", "")
        compose.waitForText("لطفاً نام کاربری و رمز عبور را وارد کنید")
        // The pause gives any request time to return before checking that the server's refusal
        // never appears.
        pause(1000)
        // a request would have brought the server's refusal
        assertFalse(shown("نام کاربری یا رمز عبور اشتباه است"))
    }

    @Test
    fun invalidRoleReturnsToLogin() {
        // The server accepts ghost, which gets the saved user set, but its role leads to neither
        // the redirect screen nor a menu.
        compose.login("ghost", "0000")
        runUntil("login accepted") { savedUser() == "ghost" }
        // 2.5 s of app time is enough for any redirect to have shown up.
        pause(2500)
        compose.onNodeWithTag("login_button").assertExists()
        assertFalse(shown("در حال انتقال به پنل کاربری") || shown(logout))
    }

    @Test
    fun savedCredentialsPrefillNextStartAndLogoutClearsThem() {
        compose.login("guard1", "1234")
        compose.waitForText(logout)
        // The password reaches the DataStore asynchronously, so the test waits for it.
        runUntil("password saved") { runBlocking { app.dataStore.data.first()[PASSWORD_KEY] } != null }
        // The stored password value does not contain the typed password as plain text.
        assertFalse(runBlocking { app.dataStore.data.first()[PASSWORD_KEY] }!!.contains("1234"))

        // use closes the new scenario even when an assertion inside fails.
        restartApp().use {
            runUntil("username prefilled") { usernameField() == "guard1" }
            // the prefilled password logs in as it is
            compose.onNodeWithTag("login_button").performClick()
            compose.waitForText(logout)
            compose.onNodeWithText(logout).performClick()
            compose.waitForText("ورود")
            // Logout clears both the DataStore username and the SharedPreferences user, possibly
            // at different moments, so both are polled together.
            runUntil("credentials and saved user cleared") {
                runBlocking { app.dataStore.data.first()[USERNAME_KEY] } == null && savedUser() == null
            }
            pause(300)
            // The pause lets any late prefill land, and the field must still be empty.
            assertEquals("", usernameField())
        }
    }

    @Test
    fun updateDialogOnlyForNewerServerVersion() {
        // same version as the manifest: no dialog, check time saved
        runUntil("check time saved") { versionCheckTime() > 0 }
        // The pause gives a dialog time to appear if the check wrongly asked for one.
        pause(300)
        assertFalse(shown(updateTitle))

        // The backend now reports a version newer than the installed one.
        Backend.latestVersion = "1.0.1"
        // Clearing AppPrefs removes the saved check time, so the restarted app runs a fresh check.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().clear().commit()
        restartApp().use {
            compose.waitForText(updateTitle)
            compose.onNodeWithText("نسخه جدید برنامه منتشر شده است", substring = true).assertExists()
            compose.onNodeWithText("دریافت نسخه جدید").performClick()
            // Takes the intent that the download button started.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse("http://127.0.0.1:8089/download/app.apk"), opened.data)
            // No check time is saved while the update dialog is pending.
            assertEquals(0L, versionCheckTime())
        }
    }

    @Test
    fun fetchUsersFromServerListsBackendUsers() {
        var users: List<User>? = null
        // The view model is built directly without an activity; an onError call throws on
        // whichever thread delivers it.
        QrScannerViewModel(app).fetchUsersFromServer(onSuccess = { users = it }, onError = { throw AssertionError(it) })
        runUntil("user list") { users != null }
        // Users arrive in the backend's order.
        assertEquals(listOf("guard1", "boss", "factory", "security", "ghost"), users!!.map { it.username })
        // The User fields run username, password, role, id and name; index 1 is boss.
        assertEquals(User("boss", "4321", "مدیر ارشد", "M-001", "مهدی کریمی"), users!![1])
    }
}

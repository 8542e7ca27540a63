/*
 * Launches MainActivity in Robolectric, waits for the login text and checks that the three tagged
 * login controls are displayed. It then draws the window's decor view into a bitmap and writes
 * that bitmap as a PNG. NATIVE graphics mode is what lets view.draw produce real pixels here.
 */
package com.Lantaren

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app from MainActivity (the README's start command): it opens at the login screen, saved as a screenshot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAtLoginScreen() {
        compose.waitForText("ورود")
        listOf("login_username", "login_password", "login_button").forEach { compose.onNodeWithTag(it).assertIsDisplayed() }
        // Lets pending composition and layout finish, so the decor view has its final size before
        // its width and height set the bitmap size.
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // mkdirs creates target/screenshots relative to the working directory; PNG is lossless, so
        // the quality value 100 has no effect.
        File("target/screenshots/login.png").apply { parentFile!!.mkdirs() }.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

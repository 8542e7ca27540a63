/*
 * Helpers that drive the app under Robolectric and play the outside world. pass() is the only way
 * app time moves: it advances the compose clock, the main looper and a little real time together.
 * Every wait, and so every network reply, depends on it. Tests call login, then openFromMenu, then
 * the screen's own steps, answering camera launches with generated photos, feeding GPS fixes and
 * switching the network state.
 */
package com.Lantaren

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The rule every UI test class declares: `@get:Rule val compose = createAndroidComposeRule<MainActivity>()`. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * STEP_MS is the grain of both pass() and waitFor(). For example, a 10_000 ms wait is at most 200
 * steps.
 */
private const val STEP_MS = 50L

/** Lets the app run [ms] of app time in small steps: compose clock (LaunchedEffect delays), main looper (Handler and
 *  Dispatchers.Main delays) and a little real time for OkHttp/IO threads. */
private fun AppRule.pass(ms: Long) {
    // ms is rounded down to whole steps. pass(120) runs 2 steps, which is 100 ms, and anything
    // under 50 runs none.
    repeat((ms / STEP_MS).toInt()) {
        mainClock.advanceTimeBy(STEP_MS)
        shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS)
        // The 10 ms real sleep per step lets OkHttp and IO threads progress. So 30_000 ms of app
        // time gives them about 6 s of wall time, 600 steps of 10 ms, plus the work of each step.
        Thread.sleep(10)
    }
}

/** Lets the app run until a node matches [matcher] (at most [timeoutMs] of app time), else fails naming what is shown. */
private fun AppRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long) {
    var waited = 0L
    // The match is checked before the timeout, so a node already shown returns at once. A final
    // check also runs after timeoutMs has passed.
    while (onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
        if (waited >= timeoutMs) {
            // Only SemanticsProperties.Text values are listed, joined by " | ". Text typed into
            // fields is held as EditableText, so it does not appear.
            val shown = onAllNodes(SemanticsMatcher("any node") { true }).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")
            throw AssertionError("${matcher.description} not shown after $timeoutMs ms; the screen shows: $shown")
        }
        pass(STEP_MS)
        waited += STEP_MS
    }
}

/** Waits until some node's text contains [text]. */
fun AppRule.waitForText(text: String, timeoutMs: Long = 10_000) = waitFor(hasText(text, substring = true), timeoutMs)

/** Logs in through the login screen's fields (replacing any prefilled credentials) and its button. */
fun AppRule.login(username: String, password: String) {
    waitFor(hasTestTag("login_button"), 10_000)
    pass(300) // saved credentials are prefilled asynchronously
    // Replacing overwrites the prefilled text, whereas typing would append to it.
    onNodeWithTag("login_username").performTextReplacement(username)
    onNodeWithTag("login_password").performTextReplacement(password)
    onNodeWithTag("login_button").performClick()
}

/** Waits for the role menu (shown after the 2 s role screen) and clicks its button labelled [buttonText]. */
fun AppRule.openFromMenu(buttonText: String) {
    // hasClickAction leaves out plain labels that show the same text.
    val button = hasText(buttonText) and hasClickAction()
    waitFor(button, 10_000)
    // onFirst takes the first button if the label appears twice. A failed scroll is ignored, as
    // when the button has no scrollable parent.
    onAllNodes(button).onFirst().apply { runCatching { performScrollTo() } }.performClick()
}

/** A white 400x360 photo holding a 200 px QR code of [text], made with ZXing's encoder. */
fun qrPhoto(text: String): Bitmap {
    // MARGIN 0 gives a matrix with no quiet zone. The white photo around the code supplies one.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200, mapOf(EncodeHintType.MARGIN to 0))
    val px = IntArray(400 * 360) { i ->
        val x = i % 400 - 120; val y = i / 400 - 80
        // Points outside the matrix stay white.
        if (x in 0 until m.width && y in 0 until m.height && m[x, y]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(px, 400, 360, Bitmap.Config.ARGB_8888)
}

/** A plain grey photo with no QR code. */
fun blankPhoto(): Bitmap = Bitmap.createBitmap(IntArray(400 * 360) { Color.LTGRAY }, 400, 360, Bitmap.Config.ARGB_8888)

/** Plays the system camera app for the pending TakePicturePreview request: returns [photo], or cancels when null. */
fun AppRule.answerCamera(photo: Bitmap?) {
    // Idling first lets the click's launch reach the shadow activity before it is read.
    waitForIdle()
    val shadow = shadowOf(activity)
    // Robolectric removes the request it returns here, so each call answers exactly one camera
    // launch.
    val started = shadow.nextStartedActivityForResult ?: throw AssertionError("the app did not open the camera")
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
    // A photo goes back as the "data" extra with RESULT_OK, which is where TakePicturePreview
    // reads its bitmap. null gives RESULT_CANCELED with no intent.
    shadow.receiveResult(started.intent, if (photo != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, photo?.let { Intent().putExtra("data", it) })
}

/** Delivers a GPS fix through Robolectric's LocationManager (forwarded by the fused-location stand-in). */
fun AppRule.feedLocation(lat: Double, lon: Double, accuracy: Float, mock: Boolean = false) {
    val fix = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; this.accuracy = accuracy; time = System.currentTimeMillis()
        if (mock) isMock = true
    }
    // simulateLocation reaches every listener registered with LocationManager, including the one
    // the fused-location shadow adds for each LocationCallback. Idling the main looper then
    // delivers the fix.
    shadowOf(activity.getSystemService(LocationManager::class.java)).simulateLocation(fix)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Puts the device online or offline: its active network with or without NET_CAPABILITY_INTERNET. */
fun setOnline(online: Boolean) = setOnline(ApplicationProvider.getApplicationContext(), online)

/**
 * Takes a Context so that TestApp can call it from onCreate.
 */
internal fun setOnline(context: Context, online: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    // A new NetworkCapabilities holds no capability, so offline just leaves
    // NET_CAPABILITY_INTERNET off. The set call replaces the active network's capabilities either
    // way.
    if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm!!.activeNetwork, caps)
}

/*
 * Runs end-to-end tests of the guard scanning screen through MainActivity. Each test logs in as
 * guard1, opens the guard panel from the menu, taps scan and answers the camera with a generated
 * photo. It then feeds a location fix and checks the on-screen messages and what the stub backend
 * stored for guard_scan_submit.php. Online scans are sent with their fix and counted, while
 * offline scans wait in a local queue that a button can send or clear. A photo without a QR code,
 * a mock fix and an 80 m accuracy are each refused.
 */
package com.Lantaren

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.Lantaren.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class GuardPatrolTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** A device fact Robolectric lacks: a player for the beep (TestApp gives the ANDROID_ID). */
    @Before
    fun device() {
        // MediaInfo(200, 0) gives every media source a 200 ms duration and no preparation delay,
        // so the beep's MediaPlayer can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(200, 0) }
    }

    private fun openGuardScreen() {
        compose.login("guard1", "1234")
        compose.openFromMenu("🛡️ نگهبانی و گشت‌زنی")
        // Waiting for the panel header makes sure later taps hit the guard screen and not the
        // menu.
        compose.waitForText("پنل اطلاعات نگهبان")
    }

    private fun scan(photo: Bitmap) {
        compose.onNodeWithTag("scan_button").performClick()
        // The camera answer comes after the tap because it replies to the camera request that the
        // tap opens.
        compose.answerCamera(photo)
    }

    /**
     * Each entry is one request body the stub recorded for this endpoint, read back with
     * getString, getDouble or getInt.
     */
    private fun stored() = Backend.stored("guard_scan_submit.php")

    /** Scans Gate A offline: the scan is queued, nothing is sent, the reminder shows one pending scan. */
    private fun queueOneScanOffline() {
        openGuardScreen()
        setOnline(false)
        scan(qrPhoto("ID:17,NAME:Gate A"))
        // The fix comes after the photo with 8 m accuracy, fine enough to be accepted.
        compose.feedLocation(35.7001, 51.4002, 8f)
        compose.waitForText("داده به دلیل قطع اینترنت به صورت محلی ذخیره شد")
        compose.waitForText("📦 1 اسکن در انتظار ارسال")
        // Nothing reached the backend, so the scan exists only in the local queue.
        assertTrue(stored().isEmpty())
    }

    @Test
    fun scanIsSentWithLocationAndCounted() {
        openGuardScreen()
        scan(qrPhoto("ID:17,NAME:Gate A"))
        // The QR text is confirmed before any fix is fed, and the scan is only sent and counted
        // once the location arrives.
        compose.waitForText("QR کد 'ID:17,NAME:Gate A' خوانده شد")
        compose.feedLocation(35.7001, 51.4002, 8f)
        compose.waitForText("✅ اطلاعات با موفقیت ثبت شد")
        compose.waitForText("اسکن‌های امروز: 1")

        // single() fails if the scan was sent zero times or more than once.
        val sent = stored().single()
        assertEquals("17", sent.getString("qr_id"))
        assertEquals(35.7001, sent.getDouble("latitude"), 1e-9)
        assertEquals(51.4002, sent.getDouble("longitude"), 1e-9)
        // guard_id and role come from the logged-in account, not from the QR text or the fix.
        assertEquals("G-101", sent.getString("guard_id"))
        assertEquals("نگهبان", sent.getString("role"))
    }

    @Test
    fun offlineScanIsQueuedThenSentAndQueueEmptied() {
        queueOneScanOffline()
        setOnline(true)
        // The button label carries the queue size, here 1; scrolling first reaches the button when
        // it lies below the visible area.
        compose.onNodeWithText("📤 ارسال گزارش‌های ذخیره‌شده (1)").performScrollTo().performClick()
        compose.waitForText("تمام 1 داده‌ی ذخیره شده با موفقیت ارسال شدند")
        val sent = stored().single()
        assertEquals("17", sent.getString("qr_id"))
        assertEquals(35.7001, sent.getDouble("latitude"), 1e-9)
        // The label drops to (0) because a complete send empties the queue.
        compose.waitForText("📤 ارسال گزارش‌های ذخیره‌شده (0)")
    }

    @Test
    fun clearEmptiesTheQueue() {
        queueOneScanOffline()
        compose.onNodeWithText("🗑️ پاک کردن گزارش‌های ذخیره‌شده").performScrollTo().performClick()
        compose.waitForText("📤 ارسال گزارش‌های ذخیره‌شده (0)")
        // The pending-scan reminder line disappears with the last queued scan.
        assertTrue(compose.onAllNodesWithText("اسکن در انتظار ارسال", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun photoWithoutQrMockLocationAndPoorAccuracyAreRefused() {
        openGuardScreen()
        // A blank photo is refused at decoding, before any location is needed.
        scan(blankPhoto())
        compose.waitForText("کد QR در عکس پیدا نشد")

        scan(qrPhoto("ID:17,NAME:Gate A"))
        // The mock flag marks the fix as coming from a mock provider, which the screen rejects
        // outright.
        compose.feedLocation(35.7001, 51.4002, 8f, mock = true)
        compose.waitForText("❌ GPS جعلی! اسکن مجاز نیست.")

        Thread.sleep(2_100) // the scan debounce (2 s) runs on the wall clock
        scan(qrPhoto("ID:17,NAME:Gate A"))
        // At 80 m accuracy the scan is held while the app waits for a better fix, showing the
        // current accuracy in metres.
        compose.feedLocation(35.7001, 51.4002, 80f)
        compose.waitForText("در حال بهبود دقت GPS... (80 متر)")

        // None of the three refused attempts was counted or sent.
        compose.waitForText("اسکن‌های امروز: 0")
        assertTrue(stored().isEmpty())
    }
}

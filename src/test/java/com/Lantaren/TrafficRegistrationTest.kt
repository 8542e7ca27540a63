/*
 * Runs the traffic registration screen as guard1. A generated QR photo answers the camera launch,
 * a GPS fix completes the report, and the JSON that Backend stored is checked field by field. It
 * also checks that the same QR scanned again inside the repeat window is refused with no second
 * report. A photo without a QR must show a message, and a national code that the server's
 * ten-digit rule refuses must show the server's message with nothing stored.
 */
package com.Lantaren

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.Lantaren.stub.Backend
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrafficRegistrationTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Clicks the scan button and answers the camera launch it causes with a photo of [qr].
     */
    private fun scan(qr: String) {
        compose.onNodeWithTag("scan_button").performClick()
        compose.answerCamera(qrPhoto(qr))
    }

    @Test
    fun guardRegistersVisitorAndSameQrIsRefusedWithin5s() {
        // Name, national code and phone are separated by semicolons, and the sent fields must echo
        // them in that order.
        val qr = "Ali Rezaei;0012345678;09121234567"
        Locale.setDefault(Locale("fa", "IR")) // a Persian device: the report id still has ASCII digits
        compose.login("guard1", "1234")
        compose.openFromMenu("🚗 ثبت تردد")
        scan(qr)
        val firstScan = System.currentTimeMillis() // the app read the QR before this
        compose.waitForText("خوانده شد")
        compose.feedLocation(35.6892, 51.389, 8f)
        compose.waitForText("گذارش تردد با موفقیت ثبت شد")

        val sent = Backend.stored("app_traffic_reports.php").single()
        // The failure message is the id itself. It must be TRF-, six digits, a dash and four
        // digits.
        assertTrue(sent.getString("report_id"), Regex("TRF-[0-9]{6}-[0-9]{4}").matches(sent.getString("report_id")))
        assertEquals("Ali Rezaei", sent.getString("full_name"))
        assertEquals("0012345678", sent.getString("national_code"))
        assertEquals("09121234567", sent.getString("phone"))
        assertEquals("guard1", sent.getString("username"))
        assertEquals(35.6892, sent.getDouble("latitude"), 1e-6)
        assertEquals(51.389, sent.getDouble("longitude"), 1e-6)

        // past the 2 s scan debounce (wall clock), still inside the 5 s repeat window
        Thread.sleep(maxOf(0L, firstScan + 2_100 - System.currentTimeMillis()))
        scan(qr)
        compose.waitForText("همین QR را کمتر از ۵ ثانیه پیش اسکن کردید")
        // Still one stored report, so the repeat added nothing.
        assertEquals(1, Backend.stored("app_traffic_reports.php").size)
    }

    @Test
    fun photoWithoutQrAndServerRefusalAreShown() {
        compose.login("guard1", "1234")
        compose.openFromMenu("🚗 ثبت تردد")
        compose.onNodeWithTag("scan_button").performClick()
        compose.answerCamera(blankPhoto())
        compose.waitForText("کد QR در عکس پیدا نشد")
        // A three-digit national code passes the string check but fails Backend's ten-digit rule,
        // so the reply is status error carrying that rule's message.
        scan("Ali Rezaei;123;09121234567")
        compose.feedLocation(35.6892, 51.389, 8f)
        compose.waitForText("سرور گفت: کد ملی باید ۱۰ رقم باشد")
        assertTrue(Backend.stored("app_traffic_reports.php").isEmpty())
    }
}

/*
 * Drives the service and incident report screens as guard1 through Compose under Robolectric, then
 * reads the JSON bodies that Backend stored to check what the app sent. Each report is first
 * submitted with a required pick missing, which must show the screen's message and store nothing.
 * It is then completed and sent, and the request must be stored exactly once. A third test hands
 * incidentReportResponse a hand-built OkHttp reply with no success status and no message, and
 * checks the error text it passes on.
 */
package com.Lantaren

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.Lantaren.stub.Backend
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceIncidentReportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    // app time for a report's round trip: the first request of a run loads OkHttp and ICU in real time
    private val NETWORK_MS = 30_000L

    /**
     * Scrolls the node into view before clicking. Items inside an opened menu are clicked with
     * onNodeWithText directly.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Pairing hasText with hasSetTextAction picks the editable field labelled [label], not some
     * other node showing the same words.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(text)

    @Test
    fun serviceReportNeedsShiftThenSendsJoinedPicks() {
        compose.login("guard1", "1234")
        compose.openFromMenu("🛠️ گزارش خدمات")
        compose.waitForText("نوع خدمت")

        // Two streets are picked in one menu, and the header is clicked again to close it. The
        // sent streetName must hold both, joined by the Persian comma and a space, in pick order.
        click("خیابان")
        compose.onNodeWithText("بلوار صنعت").performClick()
        compose.onNodeWithText("خیابان اصلی تلاش").performClick()
        click("خیابان") // closes the menu
        click("نوع خدمت")
        compose.onNodeWithText("نظافت").performClick()
        click("نوع خدمت")
        type("توضیحات", "آبیاری انجام نشد")

        // no shift: the screen's message and no request
        click("ثبت گزارش")
        compose.waitForText("لطفاً خیابان، نوع خدمت و شیفت را انتخاب کنید")
        assertTrue(Backend.stored("app_services.php").isEmpty())

        // On this screen the shift is a text field that is typed into, not a menu as on the
        // incident screen.
        type("شیفت", "شیفت ۱")
        click("ثبت گزارش")
        compose.waitForText("گزارش با موفقیت ثبت شد", NETWORK_MS)

        // single() fails if the refused first submit had also been stored, so exactly one stored
        // body is required.
        val sent = Backend.stored("app_services.php").single()
        assertEquals("بلوار صنعت، خیابان اصلی تلاش", sent.getString("streetName"))
        assertEquals("نظافت", sent.getString("serviceType"))
        assertEquals("شیفت ۱", sent.getString("shift"))
        assertEquals("آبیاری انجام نشد", sent.getString("description"))
        assertEquals("guard1", sent.getString("username"))
        // No field on the form sets username or role, so both come from the logged-in user guard1.
        assertEquals("نگهبان", sent.getString("role"))
        // success clears the form
        assertTrue(compose.onAllNodes(hasText("2 مورد انتخاب شده")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun incidentReportNeedsTypeThenSendsTypesShiftAndDelivery() {
        compose.login("guard1", "1234")
        compose.openFromMenu("🚨 ثبت رویداد")
        compose.waitForText("نوع حادثه")

        // Here the shift is picked from a menu.
        click("🕒 انتخاب شیفت")
        compose.onNodeWithText("شیفت ۳").performClick()

        // no incident type: a message and no request
        click("📤 ثبت گزارش حادثه")
        compose.waitForText("لطفاً نوع حادثه و شیفت را انتخاب کنید")
        assertTrue(Backend.stored("app_incidents.php").isEmpty())

        // The type menu takes several picks and is closed by its confirm button. The click order
        // is the order sent in incident_types.
        click("⚠️ نوع حادثه")
        compose.onNodeWithText("سرقت").performClick()
        compose.onNodeWithText("تصادف").performClick()
        compose.onNodeWithText("تأیید").performClick()
        type("توضیحات", "درب انبار شکسته")
        // The delivery choice's text is sent unchanged as delivery_status.
        click("تحویل داده شد")
        click("📤 ثبت گزارش حادثه")
        compose.waitForText("گزارش حادثه با موفقیت ثبت شد", NETWORK_MS)

        val sent = Backend.stored("app_incidents.php").single()
        val types = sent.getJSONArray("incident_types")
        assertEquals(listOf("سرقت", "تصادف"), List(types.length()) { types.getString(it) })
        assertEquals("شیفت ۳", sent.getString("shift"))
        assertEquals("تحویل داده شد", sent.getString("delivery_status"))
        assertEquals("درب انبار شکسته", sent.getString("description"))
        assertEquals("guard1", sent.getString("username"))
        assertEquals("نگهبان", sent.getString("role"))
    }

    @Test
    fun incidentReplyWithoutSuccessStatusOrMessageIsAnError() {
        // A 200 reply whose body has status error and no message. The URL is set only because
        // Response needs a request.
        val reply = Response.Builder().request(Request.Builder().url(BuildConfig.MOBILE_API_BASE_URL).build())
            .protocol(Protocol.HTTP_1_1).code(200).message("OK").body("""{"status":"error"}""".toResponseBody()).build()
        var outcome = ""
        // The first two callbacks record "sent" or the error text. The last one is left empty.
        runBlocking { incidentReportResponse(reply, { outcome = "sent" }, { outcome = it }, {}) }
        // The expected text stops after the prefix, because the body has no message to append.
        assertEquals("خطا از سرور: ", outcome)
    }
}

/*
 * Tests the manager report and the well report, reached through the city menu, by way of
 * MainActivity. Times are entered through the platform TimePickerDialog that each clock icon
 * opens. The helpers fetch that dialog from ShadowDialog, set the time, press the positive button
 * and idle the main looper so the chosen time reaches Compose state. Both tests pick 22:30 to
 * 01:15 to check that a span across midnight counts as 2 h 45 min. Each test sends the form, reads
 * back the backend's single stored request and checks that the form resets.
 */
package com.Lantaren

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsNodeInteraction
import com.Lantaren.stub.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ManagerWellReportTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Clicks the clock icon and returns the platform TimePickerDialog it opened. */
    private fun openPicker(icon: SemanticsNodeInteraction): TimePickerDialog {
        // The icon is scrolled into view first because the forms are longer than the screen.
        icon.performScrollTo().performClick()
        compose.waitForIdle()
        // The cast fails if the newest dialog is of another type, and isShowing rules out an
        // older, already closed picker.
        return (ShadowDialog.getLatestDialog() as TimePickerDialog).also { assertTrue("no picker opened", it.isShowing) }
    }

    /** Opens the picker, closes it with back (no choice), and checks the icon opens a new one. */
    private fun cancelPickerThenReopen(icon: SemanticsNodeInteraction) {
        val first = openPicker(icon)
        // cancel() acts like a back press, so no time is chosen.
        first.cancel()
        // Running the main looper delivers the cancel, so the screen can open another picker.
        shadowOf(Looper.getMainLooper()).idle()
        // A second click must build a new dialog, which proves the icon still works after a
        // cancel.
        assertNotSame(first, openPicker(icon))
        // Closes the reopened picker so the next openPicker finds its own dialog.
        ShadowDialog.getLatestDialog().cancel()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Clicks the clock icon, then sets [hour]:[minute] in the platform TimePickerDialog it opened and confirms. */
    private fun pickTime(icon: SemanticsNodeInteraction, hour: Int, minute: Int) {
        openPicker(icon).apply {
            // updateTime only moves the picker's fields; the positive button is what hands the
            // time to the screen's listener.
            updateTime(hour, minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The listener runs from the main looper, and waitForIdle then lets Compose recompose with
        // the new time.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * Requiring a SetText action picks the editable field whose label matches and skips plain text
     * with the same words.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasText(label) and hasSetTextAction()).performScrollTo().performTextInput(text)

    @Test
    fun managerReportAcrossMidnightIsSentAndFormResets() {
        compose.login("boss", "4321")
        compose.openFromMenu("📋 گزارش مدیریتی")
        compose.waitForText("ساعت ورود")
        // Checks the cancel path on the entry clock before the real pick.
        cancelPickerThenReopen(compose.onNodeWithContentDescription("انتخاب ساعت ورود"))
        pickTime(compose.onNodeWithContentDescription("انتخاب ساعت ورود"), 22, 30)
        pickTime(compose.onNodeWithContentDescription("انتخاب ساعت خروج"), 1, 15)
        // 22:30 to 01:15 crosses midnight: 01:15 + 24:00 − 22:30 = 02:45.
        compose.waitForText("⏱ مدت زمان حضور: 02:45")
        type("تعداد مکاتبات", "3")
        type("شرح مکاتبات", "نامه به شهرداری")
        type("تعداد جلسات", "2")
        type("نتایج جلسات", "تصویب بودجه")
        type("سایر توضیحات", "بدون مورد")
        compose.onNodeWithText("📤 ثبت و ارسال گزارش").performScrollTo().performClick()
        compose.waitForText("گزارش مدیریتی با موفقیت ثبت شد")

        val sent = Backend.stored("app_manager_report.php").single()
        assertEquals("22:30", sent.getString("entry_time"))
        assertEquals("01:15", sent.getString("exit_time"))
        // This field carries the same HH:mm text shown on screen, not a count of minutes.
        assertEquals("02:45", sent.getString("duration_minutes"))
        assertEquals("3", sent.getString("correspondence_count"))
        assertEquals("نامه به شهرداری", sent.getString("correspondence_description"))
        assertEquals("2", sent.getString("meeting_count"))
        assertEquals("تصویب بودجه", sent.getString("meeting_outcomes"))
        assertEquals("بدون مورد", sent.getString("other_description"))
        // A field left untouched is sent as an empty string.
        assertEquals("", sent.getString("visit_count"))
        // The role comes from the logged-in account.
        assertEquals("مدیر ارشد", sent.getString("role"))
        // success clears the form: times, duration and typed text
        compose.waitForText("⏱ مدت زمان حضور: 00:00")
        assertTrue(compose.onAllNodesWithText("نامه به شهرداری").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun wellReportNeedsShiftThenSendsBothWells() {
        compose.login("guard1", "1234")
        compose.openFromMenu("🏘️ مدیریت شهرک")
        // The well page opens from a second menu inside the city page.
        compose.openFromMenu("📊 اطلاعات چاه‌ها")
        compose.waitForText("چاه شماره ۱")

        // Nodes come in screen order: index 0 is well 1's on button and index 1 is well 2's off
        // button.
        compose.onAllNodesWithText("روشن")[0].performScrollTo().performClick()
        compose.onAllNodesWithText("خاموش")[1].performScrollTo().performClick()
        // Checks the cancel path on both of well 1's clocks before real picks.
        cancelPickerThenReopen(compose.onAllNodesWithContentDescription("انتخاب ساعت روشن شدن")[0])
        cancelPickerThenReopen(compose.onAllNodesWithContentDescription("انتخاب ساعت خاموش شدن")[0])
        pickTime(compose.onAllNodesWithContentDescription("انتخاب ساعت روشن شدن")[0], 22, 30)
        pickTime(compose.onAllNodesWithContentDescription("انتخاب ساعت خاموش شدن")[0], 1, 15)
        // Well 1 gets the same midnight-crossing span, shown here in words as 2 h 45 min.
        compose.waitForText("⏱ مدت زمان روشن بودن: 2 ساعت و 45 دقیقه")
        pickTime(compose.onAllNodesWithContentDescription("انتخاب ساعت روشن شدن")[1], 6, 0)
        // Well 2 runs 06:00 to 09:05 within one day.
        pickTime(compose.onAllNodesWithContentDescription("انتخاب ساعت خاموش شدن")[1], 9, 5)
        // The water-level slider is found by its SetProgress action, and the value 40 is handed to
        // that action.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(40f) }
        // The level is shown with Persian digits and a percent sign.
        compose.waitForText("۴۰%")
        type("توضیحات کلی", "مخزن تمیز شد")

        // no shift: a message and no request
        compose.onNodeWithText("ارسال گزارش").performScrollTo().performClick()
        // A missing shift is refused with a message.
        compose.waitForText("لطفاً یک شیفت را انتخاب کنید")
        assertTrue(Backend.stored("app_well_reports.php").isEmpty())
        compose.mainClock.advanceTimeBy(4_500) // the short snackbar, which covers the button, goes away

        compose.onNodeWithText("🕒 انتخاب شیفت").performScrollTo().performClick()
        // Picks the second shift from the list the shift button opened.
        compose.onNodeWithText("شیفت ۲").performClick()
        compose.onNodeWithText("ارسال گزارش").performScrollTo().performClick()
        compose.waitForText("گزارش با موفقیت ارسال شد")

        val sent = Backend.stored("app_well_reports.php").single()
        assertEquals("روشن", sent.getString("well1_status"))
        assertEquals("خاموش", sent.getString("well2_status"))
        assertEquals("22:30", sent.getString("well1_on_time"))
        assertEquals("01:15", sent.getString("well1_off_time"))
        assertEquals("06:00", sent.getString("well2_on_time"))
        assertEquals("09:05", sent.getString("well2_off_time"))
        // The water level is sent as an integer.
        assertEquals(40, sent.getInt("water_level_percent"))
        assertEquals("شیفت ۲", sent.getString("shift"))
        assertEquals("مخزن تمیز شد", sent.getString("general_description"))
        // After the reset the level reads 75 %.
        compose.waitForText("۷۵%") // the form is reset
    }
}

/*
 * Checks the clock-time helpers and the digit converter on worked values. For example, 07:05 is
 * 7*60+5 = 425 minutes, and 165 minutes formats as 02:45.
 */
package com.Lantaren

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** WellInfoScreen.kt's time helpers, which both report screens use for durations. */
class WellTimeRulesTest {
    @Test
    fun parsesOnlyClockTimes() {
        assertEquals(425, timeStringToMinutes("07:05"))
        assertEquals(1439, timeStringToMinutes("23:59"))
        // Each bad input is its own assertion message, so a failure names the input.
        listOf("", "24:00", "12:60", "ab:cd", "12", "1:2:3").forEach { assertNull(it, timeStringToMinutes(it)) }
    }

    @Test
    fun formatsMinutesAndPersianDigits() {
        assertEquals("02:45", minutesToTimeString(165))
        assertEquals("00:00", minutesToTimeString(0))
        // Only ASCII digits are changed. Persian digits, the percent sign and letters pass
        // through.
        assertEquals("۷۵% و ۰۹ و ۱۲۳۴۵۶۸", convertToPersianDigit("75% و ۰9 و 1234568"))
    }
}

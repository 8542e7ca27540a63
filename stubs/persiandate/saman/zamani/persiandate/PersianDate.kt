// Stand-in for the library class saman.zamani.persiandate.PersianDate, which no registry here serves.
// It has only the members the app calls and hands on to the platform's ICU Persian calendar.
package saman.zamani.persiandate

import android.icu.util.Calendar
import android.icu.util.ULocale

/**
 * Reads Persian date fields via ICU, without the library class's setters and date arithmetic.
 */
class PersianDate(millis: Long = System.currentTimeMillis()) {
    private val calendar: Calendar = Calendar.getInstance(ULocale("fa_IR@calendar=persian")).apply {
        timeInMillis = millis
    }

    val shYear: Int get() = calendar.get(Calendar.YEAR)
    val shMonth: Int get() = calendar.get(Calendar.MONTH) + 1
    val shDay: Int get() = calendar.get(Calendar.DAY_OF_MONTH)
    val hour: Int get() = calendar.get(Calendar.HOUR_OF_DAY)
    val minute: Int get() = calendar.get(Calendar.MINUTE)
    val second: Int get() = calendar.get(Calendar.SECOND)

    /** Day of the Persian week: 0 = Saturday (شنبه) … 6 = Friday (جمعه). */
    fun dayOfWeek(): Int = calendar.get(Calendar.DAY_OF_WEEK) % 7
}

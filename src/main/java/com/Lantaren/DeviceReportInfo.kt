/*
 * Gathers device and time facts for reports: the current Solar Hijri date and time as a
 * fixed-width string, the weekday name, the battery percent, the active network's transport, and
 * an eight-point compass label for a bearing. Each function reads fresh values from the system or
 * the date library on every call. None of them keeps state between calls.
 */
package com.Lantaren

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import saman.zamani.persiandate.PersianDate
import java.util.Locale

private val persianDayNames = listOf("شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه")

/** تاریخ و زمان شمسی فعلی، مثل 1403/05/12 14:30:05 */
fun getCurrentPersianDate(): String {
    val date = PersianDate()
    // Locale.US keeps the digits Latin whatever the device language. The zero-padded widths give
    // output such as 1403/05/02 09:05:07.
    return String.format(
        Locale.US, "%04d/%02d/%02d %02d:%02d:%02d",
        date.shYear, date.shMonth, date.shDay, date.hour, date.minute, date.second
    )
}

/** نام روز هفته به فارسی */
fun getPersianDayName(date: PersianDate): String = persianDayNames[date.dayOfWeek()]

/** درصد شارژ باتری (۰ تا ۱۰۰) */
fun getBatteryLevel(context: Context): Int {
    val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
}

/** نوع اتصال شبکه فعال */
fun getNetworkType(context: Context): String {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // When there is no active network, or it has no capabilities, the result is "NONE".
    val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "NONE"
    // The first matching transport wins, so a network that reports both Wi-Fi and cellular comes
    // out as WIFI.
    return when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
        else -> "OTHER"
    }
}

/** جهت جغرافیایی (هشت جهت) از زاویه حرکت بر حسب درجه */
fun getCardinalDirection(bearing: Float): String {
    val directions = listOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    // Kotlin's % keeps the sign of the left operand, so -30 becomes -30, then 330, then 330. A
    // bearing of 725 ends as 5.
    val normalized = ((bearing % 360f) + 360f) % 360f
    // Adding 22.5 centres each 45-degree sector on its label. 350 gives 372.5/45 = 8.27, index 8 %
    // 8 = 0, "N". 100 gives 2.72, index 2, "E".
    return directions[((normalized + 22.5f) / 45f).toInt() % 8]
}

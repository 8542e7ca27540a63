/*
 * Holds one well's title, status, description and on/off times as editable text.
 */
package com.Lantaren

data class WellInfo(
    val title: String,
    var status: String = "روشن",
    var description: String = "",
    var onTime: String = "", // زمان روشن شدن
    var offTime: String = ""  // زمان خاموش شدن
)

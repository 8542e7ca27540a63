/*
 * Mutable holder for entry and exit times as strings, plus a duration defaulting to "00:00".
 */
package com.Lantaren

data class TimeRange(var entryTime: String = "", var exitTime: String = "", var duration: String = "00:00")

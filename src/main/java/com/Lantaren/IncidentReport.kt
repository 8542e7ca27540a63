package com.Lantaren

/**
 * گزارش رویداد، همان گونه که createIncidentReport آن را می سازد.
 */
data class IncidentReport(
    val incidentTypes: List<String>,
    val description: String,
    val incidentTime: String,
    val guardId: String,
    val guardName: String,
    val username: String,
    val role: String,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val deviceId: String,
    val batteryLevel: Int,
    val networkType: String,
    val persianDate: String,
    val persianDayName: String,
    val shift: String,
    val resultDeliverer: String?
)

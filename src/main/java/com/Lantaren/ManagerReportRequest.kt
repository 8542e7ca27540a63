/*
 * Carries one report's fields as a plain immutable value: entry and exit times, activity counts
 * with their descriptions, a timestamp and a sheetName.
 */
package com.Lantaren

/**
 * Every field is a String, so counts and minutes pass through here unparsed and unchecked.
 */
data class ManagerReportRequest(
    val entry_time: String,
    val exit_time: String,
    val duration_minutes: String,
    val correspondence_count: String,
    val correspondence_description: String,
    val visit_count: String,
    val visit_description: String,
    val meeting_count: String,
    val meeting_locations: String,
    val meeting_topics: String,
    val meeting_outcomes: String,
    val followup_count: String,
    val inspection_count: String,
    val inspected_units: String,
    val inspection_description: String,
    val visitor_count: String,
    val visited_units: String,
    val mission_description: String,
    val leave_description: String,
    val other_description: String,
    val timestamp: String,
    val sheetName: String
)

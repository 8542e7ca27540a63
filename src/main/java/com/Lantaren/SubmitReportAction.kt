package com.Lantaren

/** Runs the submit report action. */
private class SubmitReportAction(
    private val submitReport: () -> Unit
) : () -> Unit {
    /**
     * Calls submitReport on every invoke and keeps no state between calls.
     */
    override fun invoke() {
        submitReport()
    }
}

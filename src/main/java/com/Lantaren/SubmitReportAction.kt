package com.Lantaren

/** Lambda wrapper that runs the submit report action. */
private class SubmitReportAction(
    private val submitReport: () -> Unit
) : Function0<Unit> {
    /**
     * Calls submitReport on every invoke and keeps no state between calls.
     */
    override fun invoke() {
        submitReport()
    }
}

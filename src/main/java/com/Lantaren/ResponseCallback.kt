package com.Lantaren

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Bridges an OkHttp [Callback] to a cancellable coroutine continuation. */
internal class ResponseCallback(
    private val continuation: CancellableContinuation<Response>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Skipped once the coroutine is cancelled, for example by the fetchResponse timeout.
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // Same guard, so a response arriving after cancellation is not delivered.
        if (continuation.isActive) continuation.resume(response)
    }
}

package com.Lantaren

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Bridges an OkHttp [Callback] to a cancellable coroutine continuation, resuming it with
 * either success (Response) or failure (Throwable).
 */
internal class ResponseCallback(
    private val continuation: CancellableContinuation<Response>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Skipped once the coroutine is cancelled, for example by the fetchResponse timeout. Once
        // the coroutine is cancelled or already resumed, a late failure is dropped instead of
        // resumed.
        if (continuation.isActive) continuation.resumeWithException(e)
    }

    /**
     * HTTP error statuses also arrive here as a successful response, so callers must check the
     * status code.
     */
    override fun onResponse(call: Call, response: Response) {
        // Same guard, so a response arriving after cancellation is not delivered; it is closed
        // instead, freeing its connection.
        if (continuation.isActive) continuation.resume(response) else response.close()
    }
}

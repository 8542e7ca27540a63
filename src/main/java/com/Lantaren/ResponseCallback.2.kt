package com.Lantaren

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback adapter that resumes a coroutine continuation with
 * either success (Response) or failure (Throwable).
 */
internal class ResponseCallback(private val continuation: CancellableContinuation<Response>) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Once the coroutine is cancelled or already resumed, a late failure is dropped instead of
        // resumed.
        if (continuation.isActive) {
            continuation.resumeWithException(e)
        }
    }

    /**
     * HTTP error statuses also arrive here as a successful response, so callers must check the
     * status code.
     */
    override fun onResponse(call: Call, response: Response) {
        if (continuation.isActive) {
            continuation.resume(response)
        }
    }
}

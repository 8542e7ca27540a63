package com.Lantaren

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Wraps an OkHttp enqueue call inside a suspendable coroutine so the caller
 * can use structured concurrency with `suspend`.
 */
internal class FetchResponse(private val client: OkHttpClient, private val request: Request) {
    suspend fun run(): Response {
        // The coroutine suspends until the callback resumes it with the response or rethrows the
        // IOException.
        return suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            call.enqueue(ResponseCallback(continuation))
        }
    }
}

package com.Lantaren

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

private const val REQUEST_TIMEOUT_MS = 30_000L

internal suspend fun fetchResponse(client: OkHttpClient, request: Request): Response? {
    // Returns null if no callback arrives within 30 seconds; an IOException from onFailure is
    // still thrown.
    return withTimeoutOrNull(REQUEST_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            client.newCall(request).enqueue(ResponseCallback(continuation))
        }
    }
}

/**
 * Wraps an OkHttp enqueue call inside a suspendable coroutine so the caller
 * can use structured concurrency with `suspend`.
 */
internal class FetchResponse(private val client: OkHttpClient, private val request: Request) {
    suspend fun run(): Response {
        // The coroutine suspends until the callback resumes it with the response or rethrows the
        // IOException.
        return suspendCancellableCoroutine { continuation ->
            client.newCall(request).enqueue(ResponseCallback(continuation))
        }
    }
}

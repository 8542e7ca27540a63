package com.Lantaren

import okhttp3.Response

// ✅ فقط callback خطای HTTP در loginWithMobileApi.
class LoginMobileHttpErrorAction(private val onError: (String) -> Unit, private val response: Response) {
    /**
     * Reports only the HTTP status code; the body is not read.
     */
    operator fun invoke() { onError("خطا در ارتباط با سرور: ${response.code}") }
}

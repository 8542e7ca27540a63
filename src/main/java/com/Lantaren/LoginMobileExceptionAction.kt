package com.Lantaren

// ✅ فقط callback خطای شبکه/استثنا در loginWithMobileApi.
class LoginMobileExceptionAction(private val onError: (String) -> Unit, private val e: Exception) {
    /**
     * A null exception message is replaced by a fixed fallback.
     */
    operator fun invoke() { onError("خطا در ورود: ${e.message ?: "خطای ناشناخته"}") }
}

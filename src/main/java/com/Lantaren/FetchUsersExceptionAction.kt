package com.Lantaren

// ✅ فقط callback خطای شبکه/استثنا در fetchUsers.
class FetchUsersExceptionAction(private val onError: (String) -> Unit, private val e: Exception) {
    /**
     * A null exception message falls back to a fixed text.
     */
    operator fun invoke() { onError("خطا در اتصال به سرور: ${e.message ?: "ناشناخته"}") }
}

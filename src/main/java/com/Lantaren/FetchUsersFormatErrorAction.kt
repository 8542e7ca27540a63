package com.Lantaren

// ✅ فقط callback خطای فرمت پاسخ fetchUsers.
class FetchUsersFormatErrorAction(private val onError: (String) -> Unit) {
    /**
     * Fixed message; it says nothing about which field failed.
     */
    operator fun invoke() { onError("فرمت داده‌های سرور نامعتبر است.") }
}

package com.Lantaren

// ✅ فقط نتیجه موفق fetchUsers — onSuccess(users) را فراخوانی می‌کند.
class FetchUsersSuccessAction(private val onSuccess: (List<User>) -> Unit, private val users: List<User>) {
    /**
     * Passes the list unchanged; an empty list still reaches onSuccess.
     */
    operator fun invoke() { onSuccess(users) }
}

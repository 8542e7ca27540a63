package com.Lantaren

import okhttp3.Response

// ✅ فقط callback خطای HTTP در fetchUsers.
class FetchUsersHttpErrorAction(private val onError: (String) -> Unit, private val response: Response) {
    /**
     * Only the numeric status code reaches onError, not the body.
     */
    operator fun invoke() { onError("سرور خطای ${response.code} را برگرداند.") }
}

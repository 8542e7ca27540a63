/*
 * Holds a logged-in user and app token and passes both to onSuccess when invoked.
 */
package com.Lantaren

// ✅ فقط callback موفقیت loginWithMobileApi.
class LoginMobileSuccessAction(private val onSuccess: (User, String) -> Unit, private val user: User, private val appToken: String) {
    operator fun invoke() { onSuccess(user, appToken) }
}

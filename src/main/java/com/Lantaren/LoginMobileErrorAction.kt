/*
 * Passes the JSON response's message string to onError; getString throws if that key is absent.
 */
package com.Lantaren

import org.json.JSONObject

// ✅ فقط callback خطای پاسخ loginWithMobileApi.
class LoginMobileErrorAction(private val onError: (String) -> Unit, private val jsonResponse: JSONObject) {
    operator fun invoke() { onError(jsonResponse.getString("message")) }
}

/*
 * Keeps the last login username and password in a Preferences DataStore and exposes each as a Flow
 * that emits an empty string when nothing is stored. saveLoginCredentials encrypts the password
 * before storing it, and the password Flow decrypts it on every emission. One AES key under a
 * fixed Keystore alias serves both directions, so values written earlier keep decrypting.
 * clearLoginCredentials removes both entries together.
 */
package com.Lantaren

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(private val context: Context) {

    private val dataStore: DataStore<Preferences> = context.dataStore

    val savedUsername: Flow<String> = dataStore.data
        .map { preferences ->
            preferences[USERNAME_KEY] ?: ""
        }

    // The password is stored encrypted; a value that does not decrypt (such as one an older
    // version saved in plain text) reads as empty, so the user types it once more.
    val savedPassword: Flow<String> = dataStore.data
        .map { preferences ->
            preferences[PASSWORD_KEY]?.let { decryptPassword(it) } ?: ""
        }

    suspend fun saveLoginCredentials(username: String, password: String) {
        // Both entries are written in one edit, so a reader never sees a new username paired with
        // the old password.
        dataStore.edit { preferences ->
            preferences[USERNAME_KEY] = username
            preferences[PASSWORD_KEY] = encryptPassword(password)
        }
    }
    suspend fun clearLoginCredentials() {
        dataStore.edit { preferences ->
            preferences.remove(USERNAME_KEY)
            preferences.remove(PASSWORD_KEY)
        }
    }
}

private const val PASSWORD_KEY_ALIAS = "login_password_key"
private const val PASSWORD_CIPHER = "AES/GCM/NoPadding"

/** The AES key for the saved password; it is made in the Android Keystore and never leaves it. */
private fun passwordKey(): SecretKey {
    val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (keyStore.getKey(PASSWORD_KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    generator.init(
        KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
    )
    return generator.generateKey()
}

/** AES-GCM with a fresh IV each time, stored as Base64 "iv:ciphertext". */
private fun encryptPassword(password: String): String {
    val cipher = Cipher.getInstance(PASSWORD_CIPHER).apply { init(Cipher.ENCRYPT_MODE, passwordKey()) }
    val sealed = cipher.doFinal(password.toByteArray())
    // The cipher picks the IV at init, and decryption needs that same IV, so it is stored too. The
    // colon never appears in Base64 output, so it splits the two parts unambiguously.
    return Base64.encodeToString(cipher.iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP)
}

private fun decryptPassword(stored: String): String? = try {
    // A value with no colon yields a single part, and the destructuring then throws. The catch
    // turns that, or a failed 128-bit GCM tag check, into null.
    val (iv, sealed) = stored.split(":").map { Base64.decode(it, Base64.NO_WRAP) }
    val cipher = Cipher.getInstance(PASSWORD_CIPHER).apply {
        init(Cipher.DECRYPT_MODE, passwordKey(), GCMParameterSpec(128, iv))
    }
    String(cipher.doFinal(sealed))
} catch (e: Exception) {
    null
}

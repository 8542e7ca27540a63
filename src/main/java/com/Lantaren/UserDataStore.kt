/*
 * Declares one Preferences DataStore per Context, stored under the name "user_preferences", and
 * the two string keys that login credentials are written and read under.
 */
package com.Lantaren

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

// اطلاعات ورود ذخیره شده (نام کاربری و رمز عبور)
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preferences")

val USERNAME_KEY = stringPreferencesKey("username")
val PASSWORD_KEY = stringPreferencesKey("password")

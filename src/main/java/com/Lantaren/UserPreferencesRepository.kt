package com.Lantaren

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class UserPreferencesRepository(private val context: Context) {

    private val dataStore: DataStore<Preferences> = context.dataStore

    val savedUsername: Flow<String> = dataStore.data
        .map { preferences ->
            preferences[USERNAME_KEY] ?: ""
        }

    val savedPassword: Flow<String> = dataStore.data
        .map { preferences ->
            preferences[PASSWORD_KEY] ?: ""
        }

    suspend fun saveLoginCredentials(username: String, password: String) {
        dataStore.edit { preferences ->
            preferences[USERNAME_KEY] = username
            preferences[PASSWORD_KEY] = password
        }
    }
    suspend fun clearLoginCredentials() {
        dataStore.edit { preferences ->
            preferences.remove(USERNAME_KEY)
            preferences.remove(PASSWORD_KEY)
        }
    }
}

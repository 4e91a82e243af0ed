/*
 * Persists one session token under a single string key in the sessionDataStore preferences; save,
 * read and clear all go through that key.
 */
package br.com.zalranix.app.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first

class SessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("session_token")

    suspend fun saveToken(token: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[tokenKey] = token
        }
    }

    /**
     * Takes only the first emitted snapshot, so it returns once; null when no token is stored.
     */
    suspend fun readToken(): String? = context.sessionDataStore.data.first()[tokenKey]

    suspend fun clear() {
        // Removes just the token key and leaves any other preferences untouched.
        context.sessionDataStore.edit { prefs ->
            prefs.remove(tokenKey)
        }
    }
}

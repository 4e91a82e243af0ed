/*
 * Declares one shared preferences DataStore named zalranix_session as a Context extension, which
 * SessionStore reads and writes.
 */
package br.com.zalranix.app.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.sessionDataStore by preferencesDataStore(name = "zalranix_session")

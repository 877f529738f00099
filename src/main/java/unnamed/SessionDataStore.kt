/*
 * Hands every caller the one preferences DataStore named session_prefs. Any Context is first
 * turned into its application context, so all callers reach the same instance.
 */
package unnamed

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

// One DataStore for the whole app: every SessionPreferences reads and writes the same file.
private val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "session_prefs")

fun getDataStore(context: Context): DataStore<Preferences> = context.applicationContext.sessionDataStore


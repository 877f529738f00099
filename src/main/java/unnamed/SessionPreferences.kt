/*
 * Keeps a login session in Android DataStore preferences and exposes it as flows. saveSession
 * writes a logged-in flag, the user as JSON, and an optional token, database and password hash in
 * one edit. clearSession resets the flag and removes the other entries. Each flow property maps
 * the same preferences data, so an edit from either method reaches all of them.
 */
package unnamed

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class SessionPreferences(private val context: Context) {
    /**
     * These key strings name the stored entries, so renaming one leaves values saved under the old
     * name unread.
     */
    companion object {
        private val IS_LOGGED_IN = booleanPreferencesKey("is_logged_in")
        private val USER_DATA_JSON = stringPreferencesKey("user_data_json")
        private val AUTH_TOKEN = stringPreferencesKey("auth_token")
        private val SELECTED_DATABASE = stringPreferencesKey("selected_database")
        private val PASSWORD_HASH = stringPreferencesKey("password_hash")
    }

    // Session data class to combine all session info
    data class SessionData(
        val isLoggedIn: Boolean,
        val userData: UserData?,
        val authToken: String?,
        val selectedDatabase: String?,
        val passwordHash: String? = null
    )

    // Get all session data as a flow
    val sessionData: Flow<SessionData> = getDataStore(context).data.map { preferences ->
        val isLoggedIn = preferences[IS_LOGGED_IN] ?: false
        val userDataJson = preferences[USER_DATA_JSON]
        val userData = if (userDataJson != null) {
            // A stored string that fails to decode gives null userData rather than ending the flow
            // with an error.
            try {
                Json.decodeFromString<UserData>(userDataJson)
            } catch (e: Exception) {
                null
            }
        } else null
        val authToken = preferences[AUTH_TOKEN]
        val selectedDatabase = preferences[SELECTED_DATABASE]
        /**
         * The password hash is read only here; no separate flow exposes it.
         */
        SessionData(isLoggedIn, userData, authToken, selectedDatabase, preferences[PASSWORD_HASH])
    }

    // Check if user is logged in
    val isLoggedIn: Flow<Boolean> = getDataStore(context).data.map { preferences ->
        preferences[IS_LOGGED_IN] ?: false
    }

    // Get the stored user data as a flow
    val userData: Flow<UserData?> = getDataStore(context).data.map { preferences ->
        val userDataJson = preferences[USER_DATA_JSON]
        if (userDataJson != null) {
            // This decoding matches sessionData, so both flows give null for the same unreadable
            // JSON.
            try {
                Json.decodeFromString<UserData>(userDataJson)
            } catch (e: Exception) {
                null
            }
        } else null
    }

    // Get the stored auth token as a flow
    val authToken: Flow<String?> = getDataStore(context).data.map { preferences ->
        preferences[AUTH_TOKEN]
    }

    // Get the stored selected database as a flow
    val selectedDatabase: Flow<String?> = getDataStore(context).data.map { preferences ->
        preferences[SELECTED_DATABASE]
    }

    // Save session data
    suspend fun saveSession(
        userData: UserData,
        authToken: String? = null,
        database: String? = null,
        passwordHash: String? = null
    ) {
        getDataStore(context).edit { preferences ->
            preferences[IS_LOGGED_IN] = true
            // Replaces any previously stored user in the same edit that sets the flag.
            preferences[USER_DATA_JSON] = Json.encodeToString(userData)

            // A null argument leaves any earlier token untouched rather than clearing it, so a
            // later save without a token keeps the old one.
            authToken?.let { token ->
                preferences[AUTH_TOKEN] = token
            }

            // As with the token, a null database keeps the previously selected one.
            database?.let { db ->
                preferences[SELECTED_DATABASE] = db
            }

            passwordHash?.let { hash ->
                preferences[PASSWORD_HASH] = hash
            }
        }
    }

    // Clear all session data
    suspend fun clearSession() {
        // The flag is written as false rather than removed; readers see false either way because
        // of their ?: false default.
        getDataStore(context).edit { preferences ->
            preferences[IS_LOGGED_IN] = false
            preferences.remove(USER_DATA_JSON)
            preferences.remove(AUTH_TOKEN)
            preferences.remove(SELECTED_DATABASE)
            preferences.remove(PASSWORD_HASH)
        }
    }
}

/*
 * Drives the login screen: the view-model exposes a LoginState flow and posts the credentials to
 * the auth endpoint through a Ktor CIO JSON client. On success it saves the user, the chosen
 * database and a salted PBKDF2 password hash through SessionPreferences. When the request throws,
 * it falls back to checking the input against the last session held in memory. init loads that
 * session from the store when the view-model is created, and saveUserSession refreshes it after
 * each online login. logout clears both the store and the in-memory copy, and onCleared closes the
 * HTTP client.
 */
package unnamed

import android.util.Base64
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class LoginViewModel(private val sessionPreferences: SessionPreferences) : ViewModel() {
    /**
     * Backing mutable flow; only this class writes it, and the UI reads the read-only view below.
     * It starts at Idle.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    /**
     * In-memory copy of the last session. These three fields are what checkOfflineAuthentication
     * tests, and init, saveUserSession and logout set them together.
     */
    private var lastSuccessfulLogin: UserData? = null
    private var lastPasswordHash: String? = null
    private var isAuthenticatedOffline: Boolean = false

    // Cliente de Ktor para hacer llamadas HTTP
    private val client = HttpClient(CIO) {
        // ContentNegotiation with json() lets setBody send LoginRequest as JSON and lets
        // body<LoginResponse>() decode the reply.
        install(ContentNegotiation) {
            json() // Para serializar/deserializar JSON
        }
    }

    // Definición de los posibles estados de la UI.
    sealed class LoginState {
        object Idle : LoginState()
        object Loading : LoginState()
        // Estado de éxito que incluye los datos del usuario
        data class Success(val userData: UserData) : LoginState()
        data class Error(val message: String) : LoginState()
        /**
         * Set only by the offline fallback in login; unlike Success it carries no user data.
         */
        object OfflineSuccess : LoginState()
    }

    /**
     * Loads asynchronously, so an offline login can only succeed once this coroutine has filled
     * the in-memory fields.
     */
    init {
        // Recuperar sesión guardada al iniciar el ViewModel
        viewModelScope.launch {
            try {
                Log.d("LoginViewModel", "Iniciando recuperación de sesión del DataStore...")
                // first() takes the current stored value and stops collecting, so later changes to
                // the store are not tracked here.
                val sessionData = sessionPreferences.sessionData.first()
                Log.d("LoginViewModel", "Datos de sesión recuperados:")
                Log.d("LoginViewModel", "- isLoggedIn: ${sessionData.isLoggedIn}")
                Log.d("LoginViewModel", "- userData: ${sessionData.userData}")
                Log.d("LoginViewModel", "- selectedDatabase: ${sessionData.selectedDatabase}")

                // Needs both the logged-in flag and user data; otherwise the in-memory fields keep
                // their null and false defaults.
                if (sessionData.isLoggedIn && sessionData.userData != null) {
                    // Asegurarse de que el objeto UserData recuperado también tenga la base de datos.
                    val recoveredUserData = sessionData.userData.copy(database = sessionData.selectedDatabase)
                    // The stored selectedDatabase replaces whatever database the saved UserData
                    // held, so the offline check compares against it.
                    lastSuccessfulLogin = recoveredUserData
                    lastPasswordHash = sessionData.passwordHash
                    isAuthenticatedOffline = true
                    Log.d("LoginViewModel", "✅ Sesión recuperada exitosamente del DataStore: ${recoveredUserData.USU_ID} con base de datos: ${recoveredUserData.database}")
                } else {
                    Log.d("LoginViewModel", "❌ No hay sesión válida guardada en DataStore")
                    Log.d("LoginViewModel", "- isLoggedIn: ${sessionData.isLoggedIn}")
                    Log.d("LoginViewModel", "- userData es null: ${sessionData.userData == null}")
                }
            } catch (e: Exception) {
                Log.e("LoginViewModel", "❌ Error al recuperar sesión del DataStore: ${e.message}", e)
            }
        }
    }

    /**
     * Realiza la llamada a la API usando Ktor.
     * Se incluye el campo 'database' en la solicitud de login.
     */
    fun login(user: String, password: String, database: String) {
        Log.d("LoginViewModel", "Intentando iniciar sesión con $user y base de datos $database")
        viewModelScope.launch {
            // Loading is published before the network call so the UI can react while the request
            // is pending.
            _loginState.value = LoginState.Loading

            try {
                // The database travels in the request body together with the user and password.
                val response: HttpResponse = client.request("$apiUrl/api/auth/login") {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    setBody(LoginRequest(user, password, database))
                }

                // Decodes the body whatever the HTTP status; a body that doesn't match
                // LoginResponse throws and goes to the offline path.
                val loginResponse = response.body<LoginResponse>()

                // A reply counts as success only when status is exactly "success" and data is
                // non-null. Anything else becomes Error without an offline attempt.
                if (loginResponse.status == "success" && loginResponse.data != null) {
                    // Asignamos la base de datos correcta al objeto UserData recibido
                    val userDataWithDatabase = loginResponse.data.copy(database = database)
                    _loginState.value = LoginState.Success(userDataWithDatabase)
                    // hashPassword gets no salt here, so each successful login stores a fresh
                    // random salt with its hash.
                    saveUserSession(userDataWithDatabase, database, hashPassword(password))
                    isAuthenticatedOffline = true
                    Log.d("LoginViewModel", "Inicio de sesión exitoso: $userDataWithDatabase")
                } else {
                    // Uses a fixed message when the server sends none; the log line keeps the raw,
                    // possibly null, value.
                    val errorMessage = loginResponse.message ?: "Error desconocido en el inicio de sesión"
                    _loginState.value = LoginState.Error(errorMessage)
                    Log.e("LoginViewModel", "Error en el inicio de sesión: ${loginResponse.message}")
                }
            } catch (e: Exception) {
                // Any exception from the request, the decoding or the saving ends here, and only
                // this path tries offline authentication.
                Log.e("LoginViewModel", "Excepción durante el inicio de sesión: ${e.message}", e)
                // Si la API falla, se intenta la autenticación offline
                if (checkOfflineAuthentication(user, password, database)) {
                    _loginState.value = LoginState.OfflineSuccess
                    Log.d("LoginViewModel", "Inicio de sesión offline exitoso para $user")
                } else {
                    _loginState.value = LoginState.Error("Error de conexión o autenticación. Verifica tu red e inténtalo de nuevo.")
                }
            }
        }
    }

    /**
     * Guarda los datos de la sesión en DataStore para persistencia.
     */
    private suspend fun saveUserSession(userData: UserData, database: String? = null, passwordHash: String? = null) {
        Log.d("LoginViewModel", "💾 Guardando sesión en DataStore...")
        Log.d("LoginViewModel", "- UserData: $userData")
        Log.d("LoginViewModel", "- Database: $database")

        // The store is written before the in-memory fields, so if saving throws, the previous
        // in-memory session stays.
        sessionPreferences.saveSession(
            userData = userData,
            database = database,
            passwordHash = passwordHash
        )
        lastSuccessfulLogin = userData
        lastPasswordHash = passwordHash
        isAuthenticatedOffline = true

        Log.d("LoginViewModel", "✅ Sesión guardada exitosamente en DataStore para ${userData.USU_ID} con base de datos $database")
        Log.d("LoginViewModel", "- lastSuccessfulLogin actualizado: ${lastSuccessfulLogin?.USU_ID}")
        Log.d("LoginViewModel", "- isAuthenticatedOffline actualizado: $isAuthenticatedOffline")
    }

    /**
     * Verifica la autenticación guardada localmente para el modo offline.
     * Se compara con el usuario, la base de datos y el hash de la contraseña guardados.
     */
    private fun checkOfflineAuthentication(user: String, password: String, database: String): Boolean {
        val savedUser = lastSuccessfulLogin
        // && short-circuits, so the costly PBKDF2 run in passwordMatches happens only when user,
        // database and the offline flag already match. A null savedUser makes the first comparison
        // false.
        val isAuthenticated = savedUser?.USU_ID == user && savedUser?.database == database && isAuthenticatedOffline &&
            passwordMatches(password, lastPasswordHash)

        Log.d("LoginViewModel", "Verificando autenticación offline:")
        Log.d("LoginViewModel", "- Usuario ingresado: $user")
        Log.d("LoginViewModel", "- Usuario guardado: ${savedUser?.USU_ID}")
        Log.d("LoginViewModel", "- Base de datos ingresada: $database")
        Log.d("LoginViewModel", "- Base de datos guardada: ${savedUser?.database}")
        Log.d("LoginViewModel", "- Autenticación offline habilitada: $isAuthenticatedOffline")
        Log.d("LoginViewModel", "- Resultado: $isAuthenticated")

        return isAuthenticated
    }

    /**
     * Hash PBKDF2 con sal ("sal:hash" en Base64) de la contraseña, para validarla offline sin guardarla.
     */
    private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // 100,000 iterations and a 256-bit key length, so the derived hash is 32 bytes.
        val spec = PBEKeySpec(password.toCharArray(), salt, 100_000, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
        // With a 16-byte salt the result is 24 Base64 characters, a colon, then 44 characters for
        // the hash, 69 in all.
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP)
    }

    /**
     * Recomputes the hash with the salt taken from the saved string, then compares the whole
     * "salt:hash" text. Because the salts are equal, the prefixes always match and the result
     * depends on the hash part.
     */
    private fun passwordMatches(password: String, savedHash: String?): Boolean {
        if (savedHash == null) return false
        // The salt is the Base64 text before the first colon. The Base64 alphabet has no colon, so
        // the split is unambiguous.
        val salt = Base64.decode(savedHash.substringBefore(':'), Base64.NO_WRAP)
        // MessageDigest.isEqual checks every byte instead of stopping at the first difference.
        return MessageDigest.isEqual(hashPassword(password, salt).toByteArray(), savedHash.toByteArray())
    }

    /**
     * Cierra la sesión, limpiando los datos guardados en DataStore y en memoria.
     */
    fun logout() {
        viewModelScope.launch {
            // The store is cleared first; the in-memory fields and the Idle state follow only
            // after clearSession returns.
            sessionPreferences.clearSession()
            lastSuccessfulLogin = null
            lastPasswordHash = null
            isAuthenticatedOffline = false
            _loginState.value = LoginState.Idle
            Log.d("LoginViewModel", "Sesión cerrada")
        }
    }

    /**
     * Función de depuración para verificar el estado actual de la sesión.
     */
    fun checkCurrentSession() {
        // Only logs the stored and in-memory session; it changes no state.
        viewModelScope.launch {
            try {
                val sessionData = sessionPreferences.sessionData.first()
                Log.d("LoginViewModel", "Estado actual de la sesión:")
                Log.d("LoginViewModel", "- Está logueado: ${sessionData.isLoggedIn}")
                Log.d("LoginViewModel", "- Usuario guardado: ${sessionData.userData?.USU_ID}")
                Log.d("LoginViewModel", "- Base de datos: ${sessionData.userData?.database}")
                Log.d("LoginViewModel", "- lastSuccessfulLogin: ${lastSuccessfulLogin?.USU_ID}")
                Log.d("LoginViewModel", "- isAuthenticatedOffline: $isAuthenticatedOffline")
            } catch (e: Exception) {
                Log.e("LoginViewModel", "Error al verificar sesión: ${e.message}", e)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // After close the client accepts no further requests, so login must not be called once the
        // view-model is cleared.
        client.close() // Cierra el cliente de Ktor para liberar recursos.
        Log.d("LoginViewModel", "Cliente Ktor cerrado.")
    }
}

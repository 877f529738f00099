/*
 * Runs the login and upload paths of LoginViewModel and MainViewModel against the ApiServer that
 * cleanStart starts. It checks the resulting states, the saved session, the Room rows and the
 * points the server received. Each helper starts an action, then pumps the main looper through
 * waitFor until the state settles on a final value. Every test begins with a new database, no
 * saved session and a fresh server, which tearDown stops.
 */
package com.lorveto.alumbradogps

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorveto.alumbradogps.data.AppDatabase
import com.lorveto.alumbradogps.data.GpsRecord
import com.lorveto.alumbradogps.factory.MainViewModelFactory
import com.lorveto.alumbradogps.viewmodel.MainViewModel
import com.lorveto.alumbradogps.viewmodel.ServerUploadState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import stubs.api.ApiServer
import unnamed.LoginViewModel
import unnamed.LoginViewModel.LoginState
import unnamed.SessionPreferences
import unnamed.UserData

@RunWith(AndroidJUnit4::class)
class ApiJobsTest {
    private lateinit var server: ApiServer
    /**
     * Both are getters. Each use builds a new factory, and records reads the current rows on the
     * test thread through runBlocking.
     */
    private val factory get() = MainViewModelFactory(app)
    private val records get() = runBlocking { AppDatabase.getDatabase(app).gpsDao().getAllRecords() }

    @Before
    fun setUp() {
        server = cleanStart()
    }

    @After
    fun tearDown() = server.stop()

    // Gives the view model's init time to read the saved session, as a user's typing would.
    private fun loginViewModel() = factory.create(LoginViewModel::class.java).also {
        // The sleep covers work running off the main thread. waitFor { true } then runs the main
        // looper once, so results posted to it land before the test acts.
        Thread.sleep(200)
        waitFor { true }
    }

    private fun LoginViewModel.loginAndWait(user: String, password: String, database: String): LoginState {
        login(user, password, database)
        // The wait excludes Idle as well as Loading, so it can't end before login has moved the
        // state at all.
        waitFor { loginState.value !is LoginState.Idle && loginState.value != LoginState.Loading }
        return loginState.value
    }

    private fun MainViewModel.uploadResult(action: MainViewModel.() -> Unit): ServerUploadState {
        // Resetting first keeps a Success or Error left over from the previous action from ending
        // the wait.
        resetServerUploadState()
        action()
        waitFor { serverUploadState.value is ServerUploadState.Success || serverUploadState.value is ServerUploadState.Error }
        return serverUploadState.value
    }

    @Test
    fun onlineLoginSavesSessionForOfflineLoginUntilLogout() {
        val state = loginViewModel().loginAndWait("operario1", "clave123", "alumbrad_pivijay")
        assertEquals(
            LoginState.Success(UserData("operario1", "Operario Uno", "ACTIVO", "TECNICO", "alumbrad_pivijay")),
            state
        )
        val session = { runBlocking { SessionPreferences(app).sessionData.first() } }
        waitFor { session().isLoggedIn }
        assertEquals("alumbrad_pivijay", session().selectedDatabase)

        // With the server stopped, an offline login succeeds only for the same user, password and
        // database as the saved online login. A wrong password, another user or another database
        // all get the connection error.
        server.stop()
        val restarted = loginViewModel()
        val connectionError = LoginState.Error("Error de conexión o autenticación. Verifica tu red e inténtalo de nuevo.")
        assertEquals(connectionError, restarted.loginAndWait("operario1", "otra", "alumbrad_pivijay"))
        assertEquals(LoginState.OfflineSuccess, restarted.loginAndWait("operario1", "clave123", "alumbrad_pivijay"))
        assertEquals(connectionError, restarted.loginAndWait("supervisor", "super456", "alumbrad_pivijay"))
        assertEquals(connectionError, restarted.loginAndWait("operario1", "clave123", "alumbrad_prueba"))

        // Logout clears the saved session, so offline login then fails both in this view model and
        // in a newly created one.
        restarted.logout()
        waitFor { restarted.loginState.value == LoginState.Idle }
        assertFalse(session().isLoggedIn)
        assertEquals(connectionError, restarted.loginAndWait("operario1", "clave123", "alumbrad_pivijay"))
        assertEquals(connectionError, loginViewModel().loginAndWait("operario1", "clave123", "alumbrad_pivijay"))
    }

    @Test
    fun refusedLoginShowsServerMessage() {
        val viewModel = loginViewModel()
        // A 401 shows the server's own message, and no user is saved.
        assertEquals(LoginState.Error("Usuario o contraseña incorrectos"), viewModel.loginAndWait("operario1", "mala", "alumbrad_pivijay"))
        assertTrue(runBlocking { SessionPreferences(app).sessionData.first() }.userData == null)
    }

    @Test
    fun savedPointIsStoredAndUploaded() {
        grantLocationPermission()
        val viewModel = factory.create(MainViewModel::class.java)
        viewModel.referencia = "Poste 7"
        viewModel.guardarRegistro()
        waitFor { true }
        // Permission is granted but no fix has been fed yet, so guardarRegistro stores nothing.
        assertTrue("no fix, nothing saved", records.isEmpty())

        feedFix(4.6097, -74.0817)
        // A latitude other than 0.0 stands for "a fix arrived", because GpsState starts at 0.0, as
        // LocationTest checks.
        waitFor { viewModel.gpsState.value.lat != 0.0 }
        assertEquals(ServerUploadState.Success("GPS enviado al servidor exitosamente"), viewModel.uploadResult { guardarRegistro() })

        val saved = runBlocking { viewModel.registros.first() }.single()
        assertEquals("Poste 7", saved.referencia)
        assertTrue(saved.isUploaded)
        assertEquals("", viewModel.referencia)
        val point = server.points("alumbrad_pivijay").single()
        // The server stores the two coordinates joined by a comma under gps_latlong.
        assertEquals("4.6097,-74.0817", point.getValue("gps_latlong").jsonPrimitive.content)
        assertEquals("Poste 7", point.getValue("gps_descripcion").jsonPrimitive.content)
    }

    @Test
    fun pendingAndForcedSendsCountTheirRows() {
        val viewModel = factory.create(MainViewModel::class.java)
        val dao = AppDatabase.getDatabase(app).gpsDao()
        runBlocking {
            // Row A is already uploaded, and rows B and the blank one are pending. That makes 2
            // rows to send now and 3 for a forced send.
            dao.insert(GpsRecord(lat = 4.1, lon = -74.1, referencia = "A", timestamp = 1, isUploaded = true))
            dao.insert(GpsRecord(lat = 4.2, lon = -74.2, referencia = "B", timestamp = 2))
            dao.insert(GpsRecord(lat = 4.3, lon = -74.3, referencia = "", timestamp = 3))
        }
        assertEquals(
            ServerUploadState.Success("Todos los registros enviados exitosamente (2)"),
            viewModel.uploadResult { enviarTodosLosRegistros() }
        )
        // A blank referencia is sent with the description "Ubicación GPS registrada".
        assertEquals(listOf("B", "Ubicación GPS registrada"), server.points("alumbrad_pivijay").map { it.getValue("gps_descripcion").jsonPrimitive.content })
        assertTrue(records.all { it.isUploaded })
        assertEquals(ServerUploadState.Success("No hay registros pendientes de envío"), viewModel.uploadResult { enviarTodosLosRegistros() })

        assertEquals(
            ServerUploadState.Success("Todos los registros enviados exitosamente (3)"),
            viewModel.uploadResult { forzarEnvioDeTodosLosRegistros() }
        )
        // The forced send posts all 3 rows regardless of their flag, so the server now holds 2 + 3
        // = 5 points.
        assertEquals(5, server.points("alumbrad_pivijay").size)

        viewModel.limpiarRegistros()
        waitFor { records.isEmpty() }
        // With no rows at all, the forced send reports "No hay registros" as a Success, not an
        // Error.
        assertEquals(ServerUploadState.Success("No hay registros"), viewModel.uploadResult { forzarEnvioDeTodosLosRegistros() })
    }

    @Test
    fun refusedOrFailedUploadLeavesRowsPending() {
        runBlocking {
            // The session names a database missing from the server's users, so every upload is
            // refused with a 404.
            SessionPreferences(app).saveSession(UserData("operario1", "Operario Uno", "ACTIVO", "TECNICO"), database = "alumbrad_otra")
        }
        grantLocationPermission()
        feedFix(4.6097, -74.0817)
        val viewModel = factory.create(MainViewModel::class.java)
        // The wait also requires databaseInfo to show the saved database, so the upload happens
        // after the view model has read it.
        waitFor { viewModel.gpsState.value.lat != 0.0 && viewModel.databaseInfo.value.currentDatabase == "alumbrad_otra" }
        assertEquals(
            ServerUploadState.Error("Error al enviar GPS al servidor: Base de datos desconocida: alumbrad_otra"),
            viewModel.uploadResult { guardarRegistro() }
        )
        // The row is kept locally even though the upload was refused, and it stays marked as not
        // uploaded.
        assertFalse(records.single().isUploaded)
        // The count in the message is the number of rows that failed; here the single pending row
        // fails.
        assertEquals(ServerUploadState.Error("Error al enviar registros (1 errores)"), viewModel.uploadResult { enviarTodosLosRegistros() })

        server.stop()
        // With the server stopped, the message differs from the refused case, and still no row
        // gets marked as uploaded.
        assertEquals(ServerUploadState.Error("Error de conexión al enviar GPS al servidor"), viewModel.uploadResult { guardarRegistro() })
        assertTrue(records.none { it.isUploaded })
    }
}

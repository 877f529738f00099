/*
 * Drives MainActivity through the Compose test rule, finding nodes by the labels and messages the
 * screens show. Each test gets a fresh ApiServer and a fed GPS fix. waitForText and gone poll the
 * semantics tree for up to 10 s until a substring appears or disappears, because the view models
 * answer asynchronously.
 */
package com.lorveto.alumbradogps

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer

@RunWith(AndroidJUnit4::class)
class AppUiTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = cleanStart()
        feedFix(4.6097, -74.0817)
    }

    @After
    fun tearDown() = server.stop()

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Both fields are cleared first because performTextInput appends, and the form keeps earlier
     * text between attempts.
     */
    private fun login(password: String) {
        compose.onNodeWithText("Usuario").performTextClearance()
        compose.onNodeWithText("Usuario").performTextInput("operario1")
        compose.onNodeWithText("Contraseña").performTextClearance()
        compose.onNodeWithText("Contraseña").performTextInput(password)
        compose.onNodeWithText("Iniciar sesión").performClick()
    }

    @Test
    fun loginSaveSendClearAndLogout() {
        grantLocationPermission()
        login("mala")
        waitForText("Usuario o contraseña incorrectos")

        login("clave123")
        // "Cerrar sesión" proves the main screen is up. The fix text then proves the gate was
        // skipped, since permission was granted before login.
        waitForText("Cerrar sesión")
        waitForText("Lat: 4.6097, Lon: -74.0817")
        compose.onNodeWithText("Base de datos: alumbrad_pivijay", substring = true).assertExists()

        for (referencia in listOf("Poste 1", "Poste 2")) {
            compose.onNodeWithText("Referencia").performTextInput(referencia)
            compose.onNodeWithText("Guardar").performClick()
            waitForText(referencia)
            waitForText("GPS enviado al servidor exitosamente")
            // Dismissing the message makes the next pass wait for a new message rather than
            // matching the old one.
            compose.onNodeWithText("Aceptar").performClick()
            gone("GPS enviado al servidor exitosamente")
        }
        compose.waitUntil { compose.onAllNodes(hasText("-74.0817 · Enviado", substring = true)).fetchSemanticsNodes().size == 2 }

        compose.onNodeWithText("Enviar pendientes").performClick()
        waitForText("No hay registros pendientes de envío")
        compose.onNodeWithText("Aceptar").performClick()
        gone("No hay registros pendientes de envío")

        compose.onNodeWithText("Limpiar registros").performClick()
        // Only the list can still hold "Poste 1" here, because a successful save already emptied
        // the Referencia field.
        gone("Poste 1")

        compose.onNodeWithText("Cerrar sesión").performClick()
        waitForText("Iniciar sesión")
    }

    @Test
    fun locationPermissionIsAskedBeforeTheMainScreen() {
        // No permission was granted in this test, so the gate shows its waiting text and asks.
        login("clave123")
        waitForText("Solicitando permisos de ubicación")
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        // The permission is granted in the shadow app first so later checks pass. Then the result
        // is delivered to the activity, which runs the launcher callback and opens the gate.
        grantLocationPermission()
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        waitForText("Lat: 4.6097, Lon: -74.0817")
    }
}

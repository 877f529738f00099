/*
 * Drives the real MainActivity from the command line, using the same helpers as the tests. It
 * dumps the semantics tree so a run can be read as text.
 */
package com.lorveto.alumbradogps

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Starts the app in its host, Robolectric; not a test, and the test command leaves it out:
 *   mvn test -Dtest=AppLauncher -Dfix=4.6097,-74.0817 [-Dusuario=operario1 -Dclave=clave123]
 * Starts the API stand-in with the app pointed at it, grants the location permission, turns GPS on
 * with the fix, starts MainActivity and prints what the screen shows; given a user, logs in and
 * prints the screen again.
 */
@RunWith(AndroidJUnit4::class)
class AppLauncher {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        val server = cleanStart()
        grantLocationPermission()
        val fix = System.getProperty("fix") ?: error("Falta la posición: -Dfix=lat,lon")
        // For example, "4.6097,-74.0817" gives two doubles. Destructuring needs at least two parts
        // and ignores any extra ones. A part that is not a number throws NumberFormatException.
        val (lat, lon) = fix.split(",").map { it.trim().toDouble() }
        feedFix(lat, lon)
        show()
        System.getProperty("usuario")?.let { user ->
            compose.onNodeWithText("Usuario").performTextInput(user)
            // When no password is given, an empty password is typed.
            compose.onNodeWithText("Contraseña").performTextInput(System.getProperty("clave", ""))
            compose.onNodeWithText("Iniciar sesión").performClick()
            compose.waitUntil(10_000) {
                // The wait ends at the main screen's "Lat:" line or at any login error text, and
                // waitUntil throws after 10 s.
                listOf("Lat:", "incorrectos", "desconocida", "Error").any {
                    compose.onAllNodes(hasText(it, substring = true)).fetchSemanticsNodes().isNotEmpty()
                }
            }
            show()
        }
        server.stop()
    }

    private fun show() {
        compose.waitForIdle()
        // With unlimited depth, the whole tree is printed, not just its top levels.
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}

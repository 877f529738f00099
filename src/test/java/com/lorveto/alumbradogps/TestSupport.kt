/*
 * Shared helpers for the Robolectric tests: the app context, a polling wait that runs the main
 * looper, a reset of the database, session and server, and simulated permissions and GPS fixes.
 */
package com.lorveto.alumbradogps

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.lorveto.alumbradogps.data.AppDatabase
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer
import unnamed.SessionPreferences

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper until [condition] holds; fails after [timeoutMs]. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling runs everything queued on the main looper, so work posted there takes effect
        // before the condition is checked.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Past the deadline, check throws IllegalStateException with the timeout in its message.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
    }
}

/**
 * A clean start: no saved session, a new gps_db (Robolectric keeps AppDatabase's singleton across
 * tests) and the API stand-in on a free port, with the app's address setting pointing at it.
 */
fun cleanStart(): ApiServer {
    // Reflection clears AppDatabase's private INSTANCE field, so the next getDatabase call builds
    // a new instance. This depends on the field keeping exactly that name.
    AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    runBlocking { SessionPreferences(app).clearSession() }
    // Port 0 lets the OS pick a free port, and url reports the port actually bound. Setting
    // api.url makes apiUrl return this server from then on.
    return ApiServer(0).start().also { System.setProperty("api.url", it.url) }
}

fun grantLocationPermission() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

/** Turns the GPS provider on and feeds it a fix, as the device would. */
fun feedFix(lat: Double, lon: Double) {
    val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
    locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lon
        // Both clocks are stamped with the current time, so the fix carries a fresh timestamp.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
}

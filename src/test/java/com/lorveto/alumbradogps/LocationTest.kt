/*
 * Checks that MainViewModel's GPS state follows the fixes fed to Robolectric's LocationManager. It
 * also checks that a disabled GPS provider or missing permission is reported through
 * GpsState.error, with coordinates left at 0.0.
 */
package com.lorveto.alumbradogps

import android.Manifest
import android.location.LocationManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorveto.alumbradogps.factory.MainViewModelFactory
import com.lorveto.alumbradogps.viewmodel.GpsState
import com.lorveto.alumbradogps.viewmodel.MainViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer

@RunWith(AndroidJUnit4::class)
class LocationTest {
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = cleanStart()
    }

    @After
    fun tearDown() = server.stop()

    private fun mainViewModel() = MainViewModelFactory(app).create(MainViewModel::class.java)

    @Test
    fun liveFixesReachGpsState() {
        grantLocationPermission()
        feedFix(4.6097, -74.0817)
        val viewModel = mainViewModel()
        assertTrue(viewModel.checkLocationPermission())
        // waitFor is needed because the fix reaches gpsState through work on the main looper.
        waitFor { viewModel.gpsState.value == GpsState(4.6097, -74.0817, isLocationEnabled = true) }

        // A second fix replaces the first, which shows the state follows live updates and not just
        // the first fix.
        feedFix(4.7110, -74.0721)
        waitFor { viewModel.gpsState.value == GpsState(4.7110, -74.0721, isLocationEnabled = true) }
    }

    @Test
    fun gpsOffOrNoPermissionIsReported() {
        grantLocationPermission()
        // The provider is switched off before the view model is created, so it sees GPS off from
        // the start.
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val gpsOff = mainViewModel()
        waitFor { gpsOff.gpsState.value.error == "GPS no está habilitado" }
        assertFalse(gpsOff.gpsState.value.isLocationEnabled)

        // Fine location is denied and coarse was never granted, so neither permission holds. Even
        // with a fix fed, lat stays 0.0.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        feedFix(4.6097, -74.0817)
        val noPermission = mainViewModel()
        assertFalse(noPermission.checkLocationPermission())
        waitFor { noPermission.gpsState.value.error == "Permisos de ubicación no concedidos" }
        assertEquals(0.0, noPermission.gpsState.value.lat, 0.0)
    }
}

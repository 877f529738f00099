/*
 * Turns fused location provider callbacks into a cold Flow of LocationData. Each collection first
 * checks that the GPS provider is enabled and that permission is held. It then registers a
 * callback on the main looper and also sends the last known location once. The callback is removed
 * when the collector stops. Problems reach collectors as LocationData carrying an error message,
 * and setup failures then close the flow.
 */
package com.lorveto.alumbradogps.location

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import com.lorveto.alumbradogps.utils.PermissionManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose

class LocationRepository(private val context: Context) {

    /**
     * Created on first use, so constructing the repository does not touch Play services.
     */
    private val fusedLocationClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Asks for high-accuracy fixes about every 10 s, never faster than every 5 s, and lets the
     * provider batch deliveries up to 15 s late.
     */
    private val locationRequest: LocationRequest by lazy {
        LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10000L)
            .setWaitForAccurateLocation(false)
            .setMinUpdateIntervalMillis(5000L)
            .setMaxUpdateDelayMillis(15000L)
            .build()
    }

    /**
     * Each collector runs this block anew and registers its own callback.
     */
    fun getLocationUpdates(intervalMs: Long = 10000L): Flow<LocationData> = callbackFlow {
        // Verificar proveedores de ubicación
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)


        // Each early exit sends one error and then closes the channel. Closing before returning
        // keeps callbackFlow from failing for the skipped awaitClose.
        if (!isGpsEnabled) {
            trySend(LocationData(error = "GPS no está habilitado"))
            close()
            return@callbackFlow
        }

        if (!PermissionManager.hasLocationPermission(context)) {
            trySend(LocationData(error = "Permisos de ubicación no concedidos"))
            close()
            return@callbackFlow
        }

        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Prefers the batch's lastLocation. If that is null it falls back to the first
                // location in the list, and it sends nothing when the list is empty.
                locationResult.lastLocation?.let { location ->
                    Log.d("LocationRepository", "Location update: $location")
                    trySend(LocationData(lastLocation = location))
                } ?: run {
                    // Sin última ubicación, usa la primera de la lista
                    locationResult.locations.firstOrNull()?.let {
                        Log.d("LocationRepository", "Location update (from locations list): $it")
                        trySend(LocationData(lastLocation = it))
                    }
                }
            }

            // Only loss of availability is reported. Regaining it sends nothing, and the next fix
            // arrives through onLocationResult.
            override fun onLocationAvailability(locationAvailability: LocationAvailability) {
                if (!locationAvailability.isLocationAvailable) {
                    Log.w("LocationRepository", "Location not available")

                    trySend(LocationData(error = "Ubicación no disponible"))
                }
            }
        }

        Log.d("LocationRepository", "Requesting location updates")
        try {
            // Callbacks run on the main thread. trySend never suspends, so when the flow's buffer
            // is full a value is dropped rather than blocking that thread.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                Looper.getMainLooper()
            )

            // Obtener ubicación inicial
            fusedLocationClient.lastLocation.addOnSuccessListener { location ->
                location?.let {
                    Log.d("LocationRepository", "Initial last location: $it")
                    trySend(LocationData(lastLocation = it))
                } ?: run {
                    // A null cached location sends nothing, and collectors wait for the first live
                    // update.
                    Log.d("LocationRepository", "Initial last location is null")
                }
            }.addOnFailureListener { e ->
                Log.e("LocationRepository", "Error getting initial last location", e)
            }
        } catch (e: SecurityException) {
            // Permission can be revoked between the check and this request. The message is sent
            // before close(e), so collectors receive it first, and then the flow ends with the
            // exception.
            Log.e("LocationRepository", "SecurityException: Permisos de ubicación no concedidos", e)
            trySend(LocationData(error = "Permisos de ubicación no concedidos"))
            close(e)
        } catch (e: Exception) {
            Log.e("LocationRepository", "Error al solicitar actualizaciones de ubicación", e)
            trySend(LocationData(error = "Error al obtener ubicación: ${e.message}"))
            close(e)
        }

        // Runs when the collector cancels or the channel is closed, including after close(e)
        // above. It unregisters the callback so that updates stop.
        awaitClose {
            Log.d("LocationRepository", "Stopping location updates")
            fusedLocationClient.removeLocationUpdates(locationCallback)
        }
    }
}

// Stand-in for Play services' fused location (com.google.android.gms.location), which needs
// Google Play services on a device: it hands the app the fixes of Android's own LocationManager
// (GPS_PROVIDER), which a Robolectric run can feed. Only the members the app calls.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Each GPS fix reaches the registered LocationCallback as a one-location LocationResult, and
 * enabling or disabling the provider is reported as availability; every returned Task is already
 * complete.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val intervalMillis: Long) {
    /**
     * Priority and the three setters are ignored here, so only the interval reaches
     * LocationManager, whereas Play services applies them to accuracy and batching.
     */
    class Builder(priority: Int, private val intervalMillis: Long) {
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun setMinUpdateIntervalMillis(millis: Long) = this
        fun setMaxUpdateDelayMillis(millis: Long) = this
        fun build() = LocationRequest(intervalMillis)
    }
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

class LocationAvailability(val isLocationAvailable: Boolean)

abstract class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
    open fun onLocationAvailability(locationAvailability: LocationAvailability) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

@SuppressLint("MissingPermission")
class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?>
        get() = Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) =
                callback.onLocationResult(LocationResult(listOf(location)))

            override fun onProviderEnabled(provider: String) =
                callback.onLocationAvailability(LocationAvailability(true))

            override fun onProviderDisabled(provider: String) =
                callback.onLocationAvailability(LocationAvailability(false))
        }
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        listeners[callback] = listener
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

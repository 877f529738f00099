/*
 * Holds one emission of the location flow: the repository sets either a fix or an error message
 * and leaves the other null.
 */
package com.lorveto.alumbradogps.location

import android.location.Location

data class LocationData(
    val lastLocation: Location? = null,
    val error: String? = null
)

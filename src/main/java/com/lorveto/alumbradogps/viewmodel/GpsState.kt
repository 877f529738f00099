/*
 * Immutable location snapshot whose defaults are zero coordinates, location disabled and no error.
 */
package com.lorveto.alumbradogps.viewmodel

data class GpsState(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val isLocationEnabled: Boolean = false,
    val error: String? = null
)

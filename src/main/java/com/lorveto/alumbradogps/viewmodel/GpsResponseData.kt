/*
 * One GPS record inside a reply, with both coordinates held in a single string.
 */
package com.lorveto.alumbradogps.viewmodel

import kotlinx.serialization.Serializable

@Serializable
data class GpsResponseData(
    val gps_idx: Int,
    val gps_latlong: String,
    val gps_descripcion: String,
    val gps_estado: String
)

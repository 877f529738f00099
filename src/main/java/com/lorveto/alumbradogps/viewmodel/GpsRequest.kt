package com.lorveto.alumbradogps.viewmodel

import kotlinx.serialization.Serializable

/**
 * Body of POST /api/gps/add: coordenadas is "lat,lon" and state names the server's database.
 */
@Serializable
data class GpsRequest(
    val coordenadas: String,
    val descripcion: String,
    val estado: String,
    val state: String
)

/*
 * Decoded server reply: status and message are required, while data and database may be absent.
 */
package com.lorveto.alumbradogps.viewmodel

import kotlinx.serialization.Serializable

@Serializable
data class GpsResponse(
    val status: String,
    val message: String,
    val data: GpsResponseData? = null,
    val database: String? = null
)

package com.lorveto.alumbradogps.viewmodel

/**
 * The server database of the session and the local Room database; the defaults are the ones
 * MainViewModel falls back to.
 */
data class DatabaseInfo(
    val currentDatabase: String = "alumbrad_pivijay",
    val roomDatabase: String = "gps_db",
    val roomEntities: Int = 2
)

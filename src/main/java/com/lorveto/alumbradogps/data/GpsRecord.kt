/*
 * Room entity for one stored GPS fix: an id of 0 lets Room assign the key on insert, and
 * isUploaded starts false.
 */
package com.lorveto.alumbradogps.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gps_records")
data class GpsRecord(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val lat: Double,
    val lon: Double,
    val referencia: String,
    val timestamp: Long,
    val isUploaded: Boolean = false
)

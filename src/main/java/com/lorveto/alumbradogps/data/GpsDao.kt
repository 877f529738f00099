package com.lorveto.alumbradogps.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GpsDao {
    /**
     * With id 0 Room generates a new key, so REPLACE only acts when a nonzero id already exists;
     * the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: GpsRecord): Long

    /**
     * The Flow emits the whole list again, newest first, whenever gps_records changes.
     */
    @Query("SELECT * FROM gps_records ORDER BY timestamp DESC")
    fun getAll(): Flow<List<GpsRecord>>

    // Obtener todos los registros una sola vez
    @Query("SELECT * FROM gps_records ORDER BY timestamp DESC")
    suspend fun getAllRecords(): List<GpsRecord>

    // Obtener registros no enviados
    @Query("SELECT * FROM gps_records WHERE isUploaded = 0")
    suspend fun getRegistrosNoEnviados(): List<GpsRecord>

    // Actualizar el estado de envío de un registro
    @Query("UPDATE gps_records SET isUploaded = :isUploaded WHERE id = :recordId")
    suspend fun updateUploadStatus(recordId: Int, isUploaded: Boolean)

    @Query("DELETE FROM gps_records")
    suspend fun deleteAll()
}

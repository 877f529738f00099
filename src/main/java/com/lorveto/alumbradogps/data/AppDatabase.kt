/*
 * Defines the Room database that holds the gps_records table and hands out one lazily built
 * instance per process. Callers reach the rows through gpsDao(). Opening a version 1 file runs
 * MIGRATION_1_2, which adds the upload flag column so that existing rows survive the upgrade with
 * isUploaded set to 0.
 */
package com.lorveto.alumbradogps.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [GpsRecord::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun gpsDao(): GpsDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        // Migración de version 1 a 2
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Agregar la columna isUploaded a la tabla existente
                database.execSQL(
                    "ALTER TABLE gps_records ADD COLUMN isUploaded INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        fun getDatabase(context: Context): AppDatabase {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // that both saw null from building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "gps_db"
                )
                    .addMigrations(MIGRATION_1_2) // Agregar migración
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}

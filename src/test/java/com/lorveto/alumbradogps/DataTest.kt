/*
 * Tests the two stores directly: the SessionPreferences save, read and clear round trip, and
 * AppDatabase opening a version-1 gps_db file while keeping its rows. Each test calls cleanStart
 * only to reset the database singleton and the session, then stops the server at once.
 */
package com.lorveto.alumbradogps

import android.database.sqlite.SQLiteDatabase
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.lorveto.alumbradogps.data.AppDatabase
import com.lorveto.alumbradogps.data.GpsRecord
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import unnamed.SessionPreferences
import unnamed.UserData

@RunWith(AndroidJUnit4::class)
class DataTest {
    @Test
    fun sessionIsKeptUntilCleared() = runBlocking {
        cleanStart().stop()
        val user = UserData("operario1", "Operario Uno", "ACTIVO", "TECNICO", "alumbrad_prueba")
        SessionPreferences(app).saveSession(user, database = "alumbrad_prueba")

        val read = SessionPreferences(app).sessionData.first()
        // The saved session reads back as logged in, with the user, a null third field and the
        // chosen database.
        assertEquals(SessionPreferences.SessionData(true, user, null, "alumbrad_prueba"), read)

        // Saving without a database keeps the database selected earlier.
        SessionPreferences(app).saveSession(user.copy(USU_ID = "operario2"))
        assertEquals("alumbrad_prueba", SessionPreferences(app).sessionData.first().selectedDatabase)

        SessionPreferences(app).clearSession()
        assertEquals(SessionPreferences.SessionData(false, null, null, null), SessionPreferences(app).sessionData.first())
    }

    @Test
    fun version1DatabaseKeepsItsRowsAsNotUploaded() = runBlocking {
        cleanStart().stop()
        val file = app.getDatabasePath("gps_db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE gps_records (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, lat REAL NOT NULL, " +
                    "lon REAL NOT NULL, referencia TEXT NOT NULL, timestamp INTEGER NOT NULL)"
            )
            db.execSQL("INSERT INTO gps_records (lat, lon, referencia, timestamp) VALUES (?, ?, ?, ?)", arrayOf<Any>(4.6, -74.1, "Poste 1", 1L))
            db.execSQL("INSERT INTO gps_records (lat, lon, referencia, timestamp) VALUES (?, ?, ?, ?)", arrayOf<Any>(4.7, -74.2, "Poste 2", 2L))
            // This sets SQLite's user_version, which Room compares with its schema version to
            // decide on a migration.
            db.version = 1
        }

        val records = AppDatabase.getDatabase(app).gpsDao().getAllRecords()
        assertEquals(
            listOf(GpsRecord(2, 4.7, -74.2, "Poste 2", 2, false), GpsRecord(1, 4.6, -74.1, "Poste 1", 1, false)),
            records
        )
    }
}

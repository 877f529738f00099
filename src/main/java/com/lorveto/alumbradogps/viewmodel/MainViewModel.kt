/*
 * Keeps the main screen's state for a GPS logging app: live coordinates, a local record list and
 * the status of uploads to a remote API. Location updates stream into gpsState, and
 * guardarRegistro snapshots that state into a local row. It then posts the row's coordinates and
 * text as JSON to the server and marks the row uploaded on success. The two batch senders repeat
 * that post for many rows. All upload paths write one shared serverUploadState, which the UI reads
 * and clears with resetServerUploadState.
 */
package com.lorveto.alumbradogps.viewmodel

import android.app.Application
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.lorveto.alumbradogps.data.AppDatabase
import com.lorveto.alumbradogps.data.GpsRecord
import com.lorveto.alumbradogps.location.LocationRepository
import com.lorveto.alumbradogps.utils.PermissionManager

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import unnamed.SessionPreferences
import unnamed.apiUrl

/**
 * Owns the database handle, location repository, session preferences and HTTP client for as long
 * as the view model lives; every asynchronous job runs in viewModelScope and is cancelled with it.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val db = AppDatabase.getDatabase(application)
    private val locationRepository = LocationRepository(application)
    /**
     * Its selectedDatabase flow is read once per upload with first() and collected continuously by
     * loadDatabaseInfo.
     */
    private val sessionPreferences = SessionPreferences(application)

    // Estado del GPS
    private val _gpsState = MutableStateFlow(GpsState())
    /**
     * Only the view model writes the mutable flows; the UI sees read-only StateFlow views.
     */
    val gpsState: StateFlow<GpsState> = _gpsState.asStateFlow()

    // Estado del envío al servidor
    private val _serverUploadState = MutableStateFlow<ServerUploadState>(ServerUploadState.Idle)
    /**
     * Shared by the single upload and both batch uploads, so whichever job writes last decides
     * what the UI shows.
     */
    val serverUploadState: StateFlow<ServerUploadState> = _serverUploadState.asStateFlow()

    // Información de la base de datos
    private val _databaseInfo = MutableStateFlow(DatabaseInfo())
    val databaseInfo: StateFlow<DatabaseInfo> = _databaseInfo.asStateFlow()

    // Campo de referencia para cada ubicación
    var referencia by mutableStateOf("")

    // Lista de registros GPS
    val registros: Flow<List<GpsRecord>> = db.gpsDao().getAll()

    // Cliente HTTP para envío de datos al servidor
    private val client = HttpClient(CIO) {
        // JSON content negotiation lets setBody serialize GpsRequest and lets body() parse the
        // reply into GpsResponse.
        install(ContentNegotiation) {
            json()
        }
    }

    /**
     * Both calls only launch coroutines, so construction never blocks and the two streams run side
     * by side.
     */
    init {
        startLocationUpdates()
        loadDatabaseInfo()
    }

    // Método público para verificar permisos desde la UI
    fun checkLocationPermission(): Boolean {
        // Asks the application context each time, so the answer reflects permissions granted after
        // the view model was created.
        return PermissionManager.hasLocationPermission(getApplication())
    }

    fun guardarRegistro() {
        val currentState = _gpsState.value

        // The coordinates are read before launching, so a location update arriving during the
        // database write cannot change what gets saved.
        val lat = currentState.lat
        val lon = currentState.lon

        // Sin coordenadas no se guarda nada
        if (lat == 0.0 && lon == 0.0) {
            Log.w("MainViewModel", "No se puede guardar: coordenadas no disponibles")
            return
        }

        // The referencia text is read inside the coroutine, after the zero-coordinate check has
        // already passed.
        viewModelScope.launch {
            try {
                // Every new row starts as not uploaded; only a "success" reply in enviarAlServidor
                // flips it.
                val nuevoRegistro = GpsRecord(
                    lat = lat,
                    lon = lon,
                    referencia = referencia,
                    timestamp = System.currentTimeMillis(),
                    isUploaded = false
                )

                // Guardar en base de datos local
                val insertId = db.gpsDao().insert(nuevoRegistro)
                // insertId is the value the DAO returns, and it is passed on to enviarAlServidor
                // as the id of the row to mark.
                Log.d("MainViewModel", "Registro GPS guardado localmente con ID: $insertId")

                // Limpiar campo de referencia después de guardar
                referencia = ""

                // Enviar al servidor
                enviarAlServidor(insertId, lat, lon, nuevoRegistro.referencia)

                // Reached whether or not the upload worked, because enviarAlServidor reports
                // failures through serverUploadState instead of throwing.
                Log.d("MainViewModel", "Registro GPS guardado exitosamente")
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error al guardar registro GPS", e)
            }
        }
    }

    /**
     * Uploads one record and sets serverUploadState to Loading, then to Success or Error; it never
     * throws to its caller.
     */
    private suspend fun enviarAlServidor(recordId: Long, lat: Double, lon: Double, descripcion: String) {
        _serverUploadState.value = ServerUploadState.Loading
        try {
            // first() takes the preference's current value without waiting for later changes, and
            // a null value falls back to the fixed default name.
            val currentDb = sessionPreferences.selectedDatabase.first() ?: "alumbrad_pivijay"

            // Coordinates are joined with a comma, so lat 10.5 and lon -74.2 are sent as
            // "10.5,-74.2", and an empty reference is replaced by the default description.
            val gpsRequest = GpsRequest(
                coordenadas = "$lat,$lon",
                descripcion = descripcion.ifEmpty { "Ubicación GPS registrada" },
                estado = "DISPONIBLE",
                state = currentDb
            )

            // Network errors and replies that cannot be parsed as GpsResponse both end in the
            // catch block below.
            val response: GpsResponse = client.post("$apiUrl/api/gps/add") {
                contentType(ContentType.Application.Json)
                setBody(gpsRequest)
            }.body()

            // Only the exact status string "success" counts; any other status leaves the row
            // unmarked so it is sent again by enviarTodosLosRegistros.
            if (response.status == "success") {
                // Marcar como enviado en la base de datos local
                db.gpsDao().updateUploadStatus(recordId.toInt(), true)
                _serverUploadState.value = ServerUploadState.Success("GPS enviado al servidor exitosamente")
                Log.d("MainViewModel", "GPS enviado al servidor exitosamente: ${response.message}")
            } else {
                _serverUploadState.value = ServerUploadState.Error("Error al enviar GPS al servidor: ${response.message}")
                Log.e("MainViewModel", "Error al enviar GPS al servidor: ${response.message}")
            }

        } catch (e: Exception) {
            _serverUploadState.value = ServerUploadState.Error("Error de conexión al enviar GPS al servidor")
            Log.e("MainViewModel", "Error de conexión al enviar GPS al servidor", e)
        }
    }

    /**
     * Lets the UI clear a shown result; the upload jobs never return to Idle on their own.
     */
    fun resetServerUploadState() {
        _serverUploadState.value = ServerUploadState.Idle
    }

    /**
     * Resends every stored record, including rows already marked uploaded, and reports a combined
     * count when done.
     */
    fun forzarEnvioDeTodosLosRegistros() {
        viewModelScope.launch {
            try {
                // Obtener TODOS los registros (no solo los no enviados)
                val todosLosRegistros = db.gpsDao().getAllRecords()

                // With no rows, the state goes straight to Success and never passes through
                // Loading.
                if (todosLosRegistros.isEmpty()) {
                    _serverUploadState.value = ServerUploadState.Success("No hay registros")
                    return@launch
                }

                _serverUploadState.value = ServerUploadState.Loading

                var enviadosExitosos = 0
                var errores = 0
                // The database name is read once and used for the whole batch.
                val currentDb = sessionPreferences.selectedDatabase.first() ?: "alumbrad_pivijay"

                // Requests go one after another; a failed or rejected record only raises errores
                // and the loop moves on to the next.
                todosLosRegistros.forEach { registro ->
                    try {
                        val gpsRequest = GpsRequest(
                            coordenadas = "${registro.lat},${registro.lon}",
                            descripcion = registro.referencia.ifEmpty { "Ubicación GPS registrada" },
                            estado = "DISPONIBLE",
                            state = currentDb
                        )

                        val response: GpsResponse = client.post("$apiUrl/api/gps/add") {
                            contentType(ContentType.Application.Json)
                            setBody(gpsRequest)
                        }.body()

                        if (response.status == "success") {
                            // Marcar como enviado
                            db.gpsDao().updateUploadStatus(registro.id, true)
                            enviadosExitosos++
                        } else {
                            errores++
                        }
                    } catch (e: Exception) {
                        errores++
                        Log.e("MainViewModel", "Error enviando registro ${registro.id}", e)
                    }
                }

                // With a non-empty list, at least one counter is positive; 3 sent and 1 failed
                // gives "Enviados: 3, Errores: 1".
                val mensaje = when {
                    enviadosExitosos > 0 && errores == 0 -> "Todos los registros enviados exitosamente ($enviadosExitosos)"
                    enviadosExitosos > 0 && errores > 0 -> "Enviados: $enviadosExitosos, Errores: $errores"
                    else -> "Error al enviar registros ($errores errores)"
                }

                // A single error makes the whole batch an Error state, even when most records went
                // through.
                _serverUploadState.value = if (errores == 0) {
                    ServerUploadState.Success(mensaje)
                } else {
                    ServerUploadState.Error(mensaje)
                }

            } catch (e: Exception) {
                // Only failures outside the per-record try land here, such as reading the records
                // or the preference.
                _serverUploadState.value = ServerUploadState.Error("Error general al enviar registros: ${e.message}")
                Log.e("MainViewModel", "Error general al enviar registros", e)
            }
        }
    }

    /**
     * Same flow as forzarEnvioDeTodosLosRegistros, but limited to rows the DAO reports as not yet
     * uploaded.
     */
    fun enviarTodosLosRegistros() {
        viewModelScope.launch {
            try {
                val registrosPendientes = db.gpsDao().getRegistrosNoEnviados()

                if (registrosPendientes.isEmpty()) {
                    _serverUploadState.value = ServerUploadState.Success("No hay registros pendientes de envío")
                    return@launch
                }

                _serverUploadState.value = ServerUploadState.Loading

                var enviadosExitosos = 0
                var errores = 0

                val currentDb = sessionPreferences.selectedDatabase.first() ?: "alumbrad_pivijay"

                registrosPendientes.forEach { registro ->
                    try {
                        val gpsRequest = GpsRequest(
                            coordenadas = "${registro.lat},${registro.lon}",
                            descripcion = registro.referencia.ifEmpty { "Ubicación GPS registrada" },
                            estado = "DISPONIBLE",
                            state = currentDb
                        )

                        val response: GpsResponse = client.post("$apiUrl/api/gps/add") {
                            contentType(ContentType.Application.Json)
                            setBody(gpsRequest)
                        }.body()

                        if (response.status == "success") {
                            // Marcar como enviado
                            db.gpsDao().updateUploadStatus(registro.id, true)
                            enviadosExitosos++
                        } else {
                            errores++
                        }
                    } catch (e: Exception) {
                        errores++
                        Log.e("MainViewModel", "Error enviando registro ${registro.id}", e)
                    }
                }

                // When every pending record fails, for example 2 of 2, the message is "Error al
                // enviar registros (2 errores)".
                val mensaje = when {
                    enviadosExitosos > 0 && errores == 0 -> "Todos los registros enviados exitosamente ($enviadosExitosos)"
                    enviadosExitosos > 0 && errores > 0 -> "Enviados: $enviadosExitosos, Errores: $errores"
                    else -> "Error al enviar registros ($errores errores)"
                }

                _serverUploadState.value = if (errores == 0) {
                    ServerUploadState.Success(mensaje)
                } else {
                    ServerUploadState.Error(mensaje)
                }

            } catch (e: Exception) {
                _serverUploadState.value = ServerUploadState.Error("Error general al enviar registros: ${e.message}")
                Log.e("MainViewModel", "Error general al enviar registros", e)
            }
        }
    }

    /**
     * Deletes every local row whatever its upload status; failures are only logged and not shown
     * in any state flow.
     */
    fun limpiarRegistros() {
        viewModelScope.launch {
            try {
                db.gpsDao().deleteAll()
                Log.d("MainViewModel", "Todos los registros eliminados")
            } catch (e: Exception) {
                Log.e("MainViewModel", "Error al limpiar registros", e)
            }
        }
    }

    /**
     * Collects the repository's stream, passing 10000L as its interval argument, for as long as
     * viewModelScope is active.
     */
    private fun startLocationUpdates() {
        viewModelScope.launch {
            try {
                locationRepository.getLocationUpdates(10000L).collect { locationData ->
                    val location = locationData.lastLocation
                    // An emission without a location keeps the previous coordinates, so
                    // guardarRegistro can still save the last known fix.
                    if (location != null) {
                        // A fresh fix replaces the whole state, which also clears an earlier
                        // error.
                        _gpsState.value = GpsState(
                            lat = location.latitude,
                            lon = location.longitude,
                            isLocationEnabled = true,
                            error = null
                        )
                        Log.d("MainViewModel", "GPS actualizado: ${location.latitude}, ${location.longitude}")
                    }

                    // Runs after the location branch, so when one emission has both, the error
                    // flag wins while the new coordinates are kept.
                    locationData.error?.let { error ->
                        _gpsState.value = _gpsState.value.copy(
                            isLocationEnabled = false,
                            error = error
                        )
                        Log.e("MainViewModel", "Error GPS: $error")
                    }
                }
            } catch (e: Exception) {
                // An exception ends collection for good; nothing restarts location updates
                // afterwards.
                _gpsState.value = _gpsState.value.copy(
                    isLocationEnabled = false,
                    error = "Error: ${e.message}"
                )
                Log.e("MainViewModel", "Error en actualizaciones GPS", e)
            }
        }
    }

    /**
     * Never completes: every change to the selected database rebuilds DatabaseInfo, and a null
     * value shows the same default name used for uploads.
     */
    private fun loadDatabaseInfo() {
        viewModelScope.launch {
            sessionPreferences.selectedDatabase.collect { selectedDb ->
                _databaseInfo.value = DatabaseInfo(
                    currentDatabase = selectedDb ?: "alumbrad_pivijay",
                    roomDatabase = "gps_db",
                    roomEntities = 2
                )
            }
        }
    }

    /**
     * viewModelScope is cancelled by the framework, but the HTTP client has to be closed here to
     * release its engine.
     */
    override fun onCleared() {
        super.onCleared()
        client.close()
    }
}

/*
 * MyApp is the root composable. It builds one MainViewModelFactory from the application and uses
 * it for every view model. The LoginViewModel's loginState picks the screen: a successful online
 * or offline login goes through LocationPermissionGate to MainScreen, and every other state shows
 * LoginScreen. MainScreen reads MainViewModel's GPS, upload, database and record flows and hands
 * each button press back to it. Logging out returns loginState to Idle (ApiJobsTest waits for
 * that), which brings the login form back.
 */
package com.lorveto.alumbradogps

import android.app.Application
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorveto.alumbradogps.factory.MainViewModelFactory
import com.lorveto.alumbradogps.utils.PermissionManager
import com.lorveto.alumbradogps.viewmodel.MainViewModel
import com.lorveto.alumbradogps.viewmodel.ServerUploadState
import unnamed.LoginViewModel
import unnamed.LoginViewModel.LoginState

@Composable
fun MyApp() {
    val context = LocalContext.current
    // remember builds the factory once for this composition instead of on every recomposition. The
    // cast holds because the application context of an app process is its Application object.
    val factory = remember { MainViewModelFactory(context.applicationContext as Application) }
    // viewModel() ties the instance to the nearest ViewModelStoreOwner, so recompositions and
    // configuration changes reuse the same LoginViewModel.
    val loginViewModel: LoginViewModel = viewModel(factory = factory)
    val loginState by loginViewModel.loginState.collectAsState()

    MaterialTheme {
        // MainActivity dibuja de borde a borde: el contenido queda fuera de las barras del sistema
        Surface(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Success is matched by type, so any user's online login counts, and OfflineSuccess is
            // matched as a single object. Idle, Loading and Error all fall through to the login
            // form.
            when (loginState) {
                is LoginState.Success, LoginState.OfflineSuccess -> LocationPermissionGate {
                    // MainViewModel is first requested here, inside the gate, so it is only built
                    // after the permission request has been answered. It uses the same factory as
                    // LoginViewModel.
                    MainScreen(viewModel(factory = factory), loginViewModel)
                }
                else -> LoginScreen(loginViewModel, loginState)
            }
        }
    }
}

/**
 * Pide los permisos de ubicación antes de crear MainViewModel, que empieza a leer el GPS al crearse.
 */
@Composable
private fun LocationPermissionGate(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // When either permission is already granted, asked starts true and no request is made.
    // rememberSaveable keeps the flag across configuration changes, so a rotation does not ask
    // again.
    var asked by rememberSaveable { mutableStateOf(PermissionManager.hasLocationPermission(context)) }
    // The result is ignored and asked becomes true even on a denial, so the main screen still
    // opens; there it shows "Permisos de ubicación no concedidos".
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        asked = true
    }
    if (asked) {
        content()
    } else {
        Text("Solicitando permisos de ubicación...", Modifier.padding(16.dp))
        // LaunchedEffect(Unit) starts the request once, when this branch enters composition.
        // Calling launch directly in the composable body would repeat it on every recomposition.
        LaunchedEffect(Unit) { launcher.launch(PermissionManager.LOCATION_PERMISSIONS) }
    }
}

@Composable
private fun LoginScreen(viewModel: LoginViewModel, state: LoginState) {
    var user by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    // This initial value is the same name that DatabaseInfo uses as its default currentDatabase.
    // rememberSaveable keeps all three fields across configuration changes.
    var database by rememberSaveable { mutableStateOf("alumbrad_pivijay") }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Alumbrado GPS", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth(), label = { Text("Usuario") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true
        )
        OutlinedTextField(database, { database = it }, Modifier.fillMaxWidth(), label = { Text("Base de datos") }, singleLine = true)
        // The button is disabled only while Loading, so a login can't be sent again while one is
        // in flight. After an Error the button is enabled again for a retry.
        Button({ viewModel.login(user, password, database) }, Modifier.fillMaxWidth(), enabled = state != LoginState.Loading) {
            Text("Iniciar sesión")
        }
        // Idle shows nothing here. Success and OfflineSuccess never reach this point, because
        // MyApp swaps this screen out for them.
        when (state) {
            LoginState.Loading -> CircularProgressIndicator()
            is LoginState.Error -> Text(state.message, color = MaterialTheme.colorScheme.error)
            else -> {}
        }
    }
}

@Composable
private fun MainScreen(viewModel: MainViewModel, loginViewModel: LoginViewModel) {
    val gps by viewModel.gpsState.collectAsState()
    val upload by viewModel.serverUploadState.collectAsState()
    val info by viewModel.databaseInfo.collectAsState()
    // registros is collected as a plain Flow, not a StateFlow, so it needs an initial value; the
    // list stays empty until the first emission.
    val registros by viewModel.registros.collectAsState(initial = emptyList())

    // This runs once when the main screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) { loginViewModel.checkCurrentSession() }

    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Base de datos: ${info.currentDatabase} (local: ${info.roomDatabase})")
        Text(
            when {
                // The order matters. Missing permission wins first, then a GPS error, then the
                // fix. A state that has both isLocationEnabled and an error therefore shows the
                // error.
                !viewModel.checkLocationPermission() -> "Permisos de ubicación no concedidos"
                // The !! is needed because gps is a delegated property, so Kotlin can't smart-cast
                // error after the null check.
                gps.error != null -> gps.error!!
                gps.isLocationEnabled -> "Lat: ${gps.lat}, Lon: ${gps.lon}"
                else -> "Esperando ubicación GPS..."
            }
        )
        // The field reads and writes viewModel.referencia directly. ApiJobsTest shows that a
        // successful guardarRegistro sets it back to an empty string.
        OutlinedTextField(
            viewModel.referencia, { viewModel.referencia = it }, Modifier.fillMaxWidth(),
            label = { Text("Referencia") }, singleLine = true
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ viewModel.guardarRegistro() }) { Text("Guardar") }
            // ApiJobsTest shows the difference between the two send buttons. Enviar pendientes
            // posts only rows not yet uploaded, while Forzar envío posts every row whatever its
            // flag.
            Button({ viewModel.enviarTodosLosRegistros() }) { Text("Enviar pendientes") }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({ viewModel.forzarEnvioDeTodosLosRegistros() }) { Text("Forzar envío") }
            Button({ viewModel.limpiarRegistros() }) { Text("Limpiar registros") }
        }
        Button({ loginViewModel.logout() }) { Text("Cerrar sesión") }

        // Binding upload to a local val lets the Success and Error branches smart-cast it to read
        // message. Both outcomes share UploadMessage and differ only in colour. Aceptar calls
        // resetServerUploadState, and AppUiTest shows the message then disappears.
        when (val state = upload) {
            ServerUploadState.Idle -> {}
            ServerUploadState.Loading -> CircularProgressIndicator()
            is ServerUploadState.Success -> UploadMessage(state.message, false) { viewModel.resetServerUploadState() }
            is ServerUploadState.Error -> UploadMessage(state.message, true) { viewModel.resetServerUploadState() }
        }

        LazyColumn {
            // Keying rows by id keeps each row's identity when a record changes from Pendiente to
            // Enviado. LazyColumn throws if two items share a key, so ids must be unique.
            items(registros, key = { it.id }) { registro ->
                Column(Modifier.padding(vertical = 4.dp)) {
                    Text(registro.referencia, fontWeight = FontWeight.Bold)
                    // For example, this renders as "4.6097, -74.0817 · Enviado", which AppUiTest
                    // counts by matching "-74.0817 · Enviado".
                    Text("${registro.lat}, ${registro.lon} · ${if (registro.isUploaded) "Enviado" else "Pendiente"}")
                }
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun UploadMessage(message: String, isError: Boolean, onDismiss: () -> Unit) {
    Row {
        // weight(1f) gives the text the width left after the button, so a long message wraps
        // instead of pushing Aceptar off the row.
        Text(
            message, Modifier.weight(1f).padding(top = 12.dp),
            color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
        TextButton(onDismiss) { Text("Aceptar") }
    }
}

/*
 * Shows a dialog in which a professional enrolls, replaces or deletes a personal voice sample
 * through the repository's "clinicalVoiceProfile" call. When the dialog opens outside demo mode,
 * it loads the profile status into info, and recording starts only after RECORD_AUDIO permission
 * is granted. A polling effect reads the recorder's elapsed seconds and calls finish() at 10
 * seconds; finish() uploads the Base64 audio with the consent flag and the status version, then
 * reloads the status. Every repository call goes through run(), whose busy flag lets only one
 * action run at a time, and a lifecycle stop or disposal cancels any live recorder.
 */
package com.velvavio.iclinicsalud

import android.Manifest
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun VoiceProfilePanel(model: ClinicModel, state: UiState) {
    var open by remember { mutableStateOf(false) }
    Action("Mi perfil de voz") { open = true }
    // The state below is remembered only while the dialog is open, so reopening starts again with
    // empty info, consent unchecked and no recorder.
    if (!open) return
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var accepted by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var recorder by remember { mutableStateOf<DemoVoiceRecorder?>(null) }
    var seconds by remember { mutableIntStateOf(0) }
    var confirmCancel by remember { mutableStateOf(false) }

    suspend fun refresh() {
        info = model.repo.call("clinicalVoiceProfile", mapOf("action" to "status"))
    }

    // A request is dropped while another is in flight. CancellationException is rethrown so
    // cancellation of the scope still propagates, and any other exception becomes the visible
    // error text. The finally block clears busy on every path.
    fun run(block: suspend () -> Unit) {
        if (busy) return
        busy = true
        error = ""
        scope.launch {
            try { block() }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = e.localizedMessage ?: "No se pudo actualizar el perfil de voz." }
            finally { busy = false }
        }
    }

    fun finish() = run {
        // With no recorder, or a null result from it, checkNotNull throws "Sin audio", which run()
        // turns into the error text.
        val bytes = checkNotNull(recorder?.finish()) { "Sin audio" }
        // Clearing the recorder before the upload ends the polling loop and moves the UI out of
        // the recording state.
        recorder = null
        try {
            model.repo.call(
                "clinicalVoiceProfile",
                mapOf("action" to "enroll", "workspace" to state.workspace,
                    "audio" to Base64.encodeToString(bytes, Base64.NO_WRAP),
                    "accepted" to accepted, "version" to text(info, "version")),
            )
            // Reloading the status updates the enrolled flag and the version sent with the next
            // enrollment.
            refresh()
        } finally { bytes.fill(0) } // wipe the raw audio from memory
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) error = "Permite el acceso al micrófono en los ajustes de Android."
        else try {
            // The recorder is capped at 10 seconds, and seconds is reset so the counter starts
            // again from 0.
            recorder = DemoVoiceRecorder(maxSeconds = 10).apply { start() }
            seconds = 0
        } catch (_: Exception) {
            recorder?.cancel(); recorder = null
            error = "No se pudo abrir el micrófono."
        }
    }
    // Demo mode never loads the status, so info stays empty there.
    LaunchedEffect(Unit) { if (!state.demo) run { refresh() } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // ON_STOP discards an in-progress recording when the app leaves the foreground, and onDispose
    // cancels it when the dialog leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) { recorder?.cancel(); recorder = null }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer); recorder?.cancel() }
    }
    // Poll the recorder and save automatically once the 10-second limit is reached
    LaunchedEffect(recorder) {
        while (recorder != null) {
            delay(200)
            seconds = recorder?.seconds ?: 0
            if (seconds >= 10) finish()
        }
    }

    // Back presses do nothing while busy. During a recording they ask for confirmation instead of
    // closing.
    Dialog(
        onDismissRequest = { if (!busy) { if (recorder == null) open = false else confirmCancel = true } },
        properties = DialogProperties(dismissOnClickOutside = false),
    ) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Panel("Mi perfil de voz") {
                if (state.demo) {
                    Text("La inscripción de voz personal requiere una cuenta profesional. Esta demo no guarda muestras de voz.")
                } else {
                    Text(text(info, "notice").ifBlank { "Cargando información…" })
                    Text(if (info["enrolled"] == true) "Voz inscrita · reutilizable en tus especialidades" else "Sin muestra inscrita")
                    Text("Lee en voz natural: Soy el profesional que atiende esta consulta. Voy a escuchar al paciente y registrar la información de esta sesión.")
                    Row(verticalAlignment = Alignment.Top) {
                        // Consent can only be changed while idle and not recording, so it cannot
                        // change under an active sample.
                        Checkbox(accepted, { accepted = it }, enabled = !busy && recorder == null)
                        Text("Acepto voluntariamente conservar y utilizar mi muestra según esta información")
                    }
                    if (recorder != null) {
                        Text("🔴 Grabando $seconds / 10 segundos")
                        Action("Finalizar y guardar muestra", !busy) { finish() }
                    } else {
                        // Recording needs consent, no action in flight and a loaded status.
                        Action(if (info["enrolled"] == true) "Sustituir muestra" else "Inscribir voz", accepted && !busy && info.isNotEmpty()) {
                            permission.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    }
                    Action("Eliminar mi muestra", !busy && recorder == null && info["enrolled"] == true) {
                        // Deletion reloads the status afterwards so the enrolled flag and buttons
                        // update.
                        run { model.repo.call("clinicalVoiceProfile", mapOf("action" to "delete")); refresh() }
                    }
                }
                if (busy) LinearProgressIndicator()
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                Action("Cerrar", !busy) { if (recorder == null) open = false else confirmCancel = true }
            }
        }
    }
    if (confirmCancel) AlertDialog(
        onDismissRequest = { confirmCancel = false },
        title = { Text("¿Cancelar grabación?") },
        text = { Text("Se descartará el audio temporal. No existirá ninguna copia permanente hasta que finalices y guardes la muestra.") },
        confirmButton = { TextButton(onClick = { recorder?.cancel(); recorder = null; open = false }) { Text("Cancelar grabación") } },
        dismissButton = { TextButton(onClick = { confirmCancel = false }) { Text("Continuar") } },
    )
}

package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import android.Manifest
import android.content.Context
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

private val changeEmailButtonText: @Composable RowScope.() -> Unit = { Text("Cambiar correo") }

private val loadSampleDictationButtonText: @Composable RowScope.() -> Unit = { Text("Cargar dictado de ejemplo") }

private val closeDiscardButtonText: @Composable RowScope.() -> Unit = { Text("Cerrar / descartar") }

private val discardButtonText: @Composable RowScope.() -> Unit = { Text("Descartar") }

private val keepReviewingButtonText: @Composable RowScope.() -> Unit = { Text("Seguir revisando") }

/**
 * No RowScope receiver, so these fit dialog title and text slots rather than button content.
 */
private val discardDictationTitle: @Composable () -> Unit = { Text("¿Descartar dictado?") }

/**
 * Tells the user a submitted attempt stays counted even when the dictation is discarded.
 */
private val discardDictationMessage: @Composable () -> Unit = { Text("El audio y los cambios sin guardar se eliminarán. Un intento enviado mantiene su consumo.") }

@Composable
fun DemoVoicePanel(
    model: ClinicModel,
    s: UiState,
    field: String?,
    onInsert: ((String, Map<String, Any?>) -> Unit)?,
    close: () -> Unit
) {
    // A full consultation allows 120 seconds and a single-field dictation 30; maxLabel must match.
    val maxSeconds = if (field == null) 120 else 30
    val maxLabel = if (field == null) "2 minutos" else "30 segundos"
    val preferences = remember { IClinicApplication.instance.getSharedPreferences("demo-voice", Context.MODE_PRIVATE) }
    var session by remember { mutableStateOf(preferences.getString("session", "").orEmpty()) }
    var email by remember { mutableStateOf(preferences.getString("email", "").orEmpty()) }
    var authorized by remember { mutableStateOf(false) }
    var remaining by remember { mutableIntStateOf(0) }
    val feature = featureState()
    var seconds by remember { mutableIntStateOf(0) }
    var recorder by remember { mutableStateOf<DemoVoiceRecorder?>(null) }
    var paused by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<ByteArray?>(null) }
    var requestId by remember { mutableStateOf("") }
    var transcript by remember { mutableStateOf("") }
    var reviewed by remember { mutableStateOf(false) }
    var confirmClose by remember { mutableStateOf(false) }
    val fields = remember { mutableStateMapOf<String, String>() }
    // Computed once per dialog, so a later change to s.specialty does not change the field list.
    val labels = remember { if (field == null) SpecialtySchema.fields(s.specialty, "follow") else listOf(field) }

    suspend fun refresh() {
        // Starts as false, so a failed status call leaves recording locked.
        authorized = false
        if (session.isNotBlank()) {
            val status = call(model, session, "status")
            remaining = number(status, "remaining").toInt()
            // Access needs both the service flag and at least one dictation left.
            authorized = status["authorized"] == true && remaining > 0
        }
    }

    // Handles one "process" reply. "ready" fills the review form and keeps requestId, "error"
    // clears requestId so a new recording can start, and any other status keeps both the audio and
    // requestId so the same request can be sent again.
    fun callback(response: Map<String, Any?>) {
        when (text(response, "status")) {
            "ready" -> {
                val result = obj(response, "result")
                transcript = text(result, "originalTranscript")
                fields.clear()
                labels.forEach { label -> fields[label] = text(obj(result, "fields"), label) }
                remaining = number(result, "remaining").toInt()
                // Overwrites the audio bytes with zeros before dropping the reference, so the
                // recording does not stay in memory.
                pending?.fill(0)
                pending = null
                reviewed = false
                if (result["structured"] != true) {
                    feature.message = "Transcripción conservada. Revisa y completa los campos que no se han podido distribuir."
                }
            }
            "error" -> {
                pending?.fill(0)
                pending = null
                requestId = ""
                // Thrown with the service message, or a generic Spanish one when that message is
                // blank.
                throw IllegalStateException(
                    text(obj(response, "error"), "message").ifBlank { "No se pudo transcribir el audio. Prueba otra grabación." }
                )
            }
            else -> feature.message = "Procesando. Consulta el resultado antes de volver a grabar."
        }
    }

    // Sends the same pending audio and requestId on every retry; fails if the audio was already
    // discarded.
    suspend fun send() {
        val args = mapOf(
            "requestId" to requestId,
            "specialty" to s.specialty,
            "audio" to Base64.encodeToString(pending ?: error("Audio no disponible"), Base64.NO_WRAP)
        ) + (if (field == null) emptyMap() else mapOf("field" to field))
        callback(call(model, session, "process", args))
    }

    // Clearing recorder before sending ends the polling loop, and the early return means a timeout
    // and a button press finishing together only send once.
    fun finish() {
        feature.run {
            val active = recorder ?: return@run
            recorder = null
            pending = active.finish()
            // One id per recording; retries reuse it rather than creating a new one.
            requestId = newId()
            send()
        }
    }

    fun dismiss() {
        // Closes at once only when there is no recording, audio, transcript or outstanding request
        // to lose.
        if (recorder == null && pending == null && transcript.isBlank() && requestId.isBlank()) {
            close()
        } else {
            confirmClose = true
        }
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (!allowed) {
            feature.error = "Permite el micrófono en los ajustes de Android."
        } else {
            feature.run {
                // Quota is checked again just before recording, because it may have run out since
                // the dialog opened.
                refresh()
                if (authorized) {
                    seconds = 0
                    paused = false
                    recorder = DemoVoiceRecorder(maxSeconds).apply { start() }
                }
            }
        }
    }

    LaunchedEffect(Unit) {
        feature.run { refresh() }
    }

    // Polls the recorder and stops it automatically once the time limit is reached.
    LaunchedEffect(recorder) {
        while (recorder != null) {
            delay(200)
            seconds = recorder?.seconds ?: seconds
            if (seconds >= maxSeconds) finish()
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Going to the background pauses the recording; it is not resumed on return.
                recorder?.paused = true
                paused = true
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving the dialog cancels any recording and wipes unsent audio.
            recorder?.cancel()
            pending?.fill(0)
        }
    }

    Dialog(
        onDismissRequest = { if (!feature.busy) dismiss() },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false)
    ) {
        Surface {
            Column(Modifier.fillMaxWidth().fillMaxHeight(0.94f).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PageHeading(if (field == null) "Consulta inteligente" else "Dictar en $field")
                Text("Solo datos ficticios. El audio se envía al servicio de IA. Hasta $maxLabel por dictado.")
                FeatureStatus(feature)
                if (!authorized && session.isBlank()) {
                    Field("Correo autorizado", email, { email = it }, enabled = !feature.busy)
                    Action("Desbloquear micrófonos", !feature.busy) {
                        feature.run {
                            // An empty session means the payload carries no "session" key.
                            val started = call(model, "", "start", mapOf("email" to email))
                            session = text(started, "session")
                            preferences.edit().putString("email", email).putString("session", session).apply()
                            refresh()
                        }
                    }
                }
                if (authorized) {
                    Text("$email · $remaining de 10 dictados disponibles")
                    // Sign-out is shown only when nothing is recording, unsent or awaiting review.
                    if (recorder == null && pending == null && transcript.isBlank()) {
                        TextButton(onClick = {
                            session = ""
                            authorized = false
                            preferences.edit().clear().apply()
                        }, enabled = !feature.busy) { Text("Cerrar sesión") }
                    }
                }
                if (recorder != null) {
                    Text(if (paused) "Grabación pausada" else "🔴 Grabando %02d:%02d / %02d:%02d".format(seconds / 60, seconds % 60, maxSeconds / 60, maxSeconds % 60))
                    Action(if (paused) "Reanudar" else "Pausar", !feature.busy) {
                        paused = !paused
                        recorder?.paused = paused
                    }
                    Action("Finalizar dictado", !feature.busy) { finish() }
                } else if (transcript.isBlank()) {
                    // Stays disabled while audio or a request is unresolved, so one result cannot
                    // be overwritten by another.
                    Action("Comenzar grabación", authorized && !feature.busy && pending == null && requestId.isBlank()) {
                        permission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }
                if (requestId.isNotBlank() && transcript.isBlank()) {
                    Action("Recuperar / reintentar resultado", !feature.busy) {
                        feature.run { send() }
                    }
                }
                if (transcript.isNotBlank()) {
                    Text("Transcripción original")
                    Text(transcript)
                    fields.keys.toList().forEach { label ->
                        Field(label, fields[label].orEmpty(), { fields[label] = it; reviewed = false }, true, !feature.busy)
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(checked = reviewed, onCheckedChange = { reviewed = it })
                        Text("He revisado y confirmado el contenido")
                    }
                    Action(if (field == null) "Guardar en historial" else "Añadir al campo", reviewed && !feature.busy && fields.values.any { it.isNotBlank() }) {
                        feature.run { demoVoiceInsertAction(field, onInsert, fields, s, model, close, mutableStateOf(transcript)) }
                    }
                }
                if (transcript.isBlank() && recorder == null && pending == null && requestId.isBlank()) {
                    // Fills the first field with the sample text and leaves the rest blank, with
                    // no service call.
                    TextButton(onClick = {
                        transcript = "Ejemplo ficticio, sin uso de IA."
                        fields.clear()
                        labels.forEachIndexed { index, label -> fields[label] = if (index == 0) transcript else "" }
                    }, enabled = !feature.busy) { Text("Probar demostración sin IA") }
                }
                TextButton(onClick = { dismiss() }, enabled = !feature.busy) { Text("Cerrar") }
            }
        }
    }
    if (confirmClose) AlertDialog(
        onDismissRequest = { confirmClose = false },
        title = { Text("Descartar cambios sin guardar") },
        text = { Text("El audio temporal y el texto no guardado se eliminarán.") },
        confirmButton = {
            TextButton(onClick = {
                recorder?.cancel()
                pending?.fill(0)
                close()
            }) { Text("Descartar") }
        },
        dismissButton = { TextButton(onClick = { confirmClose = false }) { Text("Continuar revisión") } }
    )
}

private suspend fun call(model: ClinicModel, session: String, action: String, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
    // The extra entries come last, so on a key clash they replace action or session.
    val payload = mapOf("action" to action) + (if (session.isBlank()) emptyMap() else mapOf("session" to session)) + extra
    val callable = model.repo.functions.getHttpsCallable("demoAiTrials").withTimeout(215, TimeUnit.SECONDS)
    @Suppress("UNCHECKED_CAST")
    val response = callable.call(payload).await().data as? Map<String, Any?> ?: error("Respuesta no disponible")
    return response
}

// The MutableState twins of DemoVoicePanel's call, refresh, send and callback, for the session
// token protocol (authorize / status / process / result).
internal suspend fun callDemoVoice(model: ClinicModel, token: MutableState<String>, action: String, payload: Map<String, Any?>) = call(model, token.value, action, payload)

internal suspend fun refreshDemoVoiceStatus(authorized: MutableState<Boolean>, token: MutableState<String>, model: ClinicModel, remaining: MutableIntState) {
    authorized.value = false
    if (token.value.isNotBlank()) {
        val status = callDemoVoice(model, token, "status", emptyMap())
        remaining.intValue = number(status, "remaining").toInt()
        authorized.value = status["authorized"] == true && remaining.intValue > 0
    }
}

internal suspend fun demoVoiceSubmitAction(
    s: UiState,
    field: String?,
    request: MutableState<String>,
    audio: MutableState<ByteArray?>,
    model: ClinicModel,
    token: MutableState<String>,
    fields: SnapshotStateMap<String, String>,
    labels: List<String>,
    f: FeatureState,
    original: MutableState<String>,
    remaining: MutableIntState,
    reviewed: MutableState<Boolean>,
) {
    val args = mapOf(
        "requestId" to request.value,
        "specialty" to s.specialty,
        "audio" to Base64.encodeToString(audio.value ?: error("Audio no disponible"), Base64.NO_WRAP)
    ) + (if (field == null) emptyMap() else mapOf("field" to field))
    demoVoiceReceiveAction(fields, labels, f, original, remaining, audio, reviewed, request, callDemoVoice(model, token, "process", args))
}

internal fun demoVoiceReceiveAction(
    fields: SnapshotStateMap<String, String>,
    labels: List<String>,
    f: FeatureState,
    original: MutableState<String>,
    remaining: MutableIntState,
    audio: MutableState<ByteArray?>,
    reviewed: MutableState<Boolean>,
    request: MutableState<String>,
    data: Map<String, Any?>,
) {
    when (text(data, "status")) {
        "ready" -> {
            val result = obj(data, "result")
            original.value = text(result, "originalTranscript")
            fields.clear()
            labels.forEach { label -> fields[label] = text(obj(result, "fields"), label) }
            remaining.intValue = number(result, "remaining").toInt()
            audio.value?.fill(0)
            audio.value = null
            reviewed.value = false
            if (result["structured"] != true) {
                f.message = "Transcripción conservada. Revisa y completa los campos que no se han podido distribuir."
            }
        }
        "error" -> {
            audio.value?.fill(0)
            audio.value = null
            request.value = ""
            throw IllegalStateException(
                text(obj(data, "error"), "message").ifBlank { "No se pudo transcribir el audio. Prueba otra grabación." }
            )
        }
        else -> f.message = "Procesando. Consulta el resultado antes de volver a grabar."
    }
}

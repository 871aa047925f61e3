/*
 * Runs the clinical dictation dialog: a button opens it, it loads the AI privacy notice and
 * monthly usage, records microphone audio to a cache file, and sends that audio and later edits to
 * the "clinicalDictation" callable. Every reply passes through receive, which rebuilds the
 * editable draft, text, title, date, fields and roles from the server's draft. The server steps
 * must run in order: start before recording, transcribe after stopping, structure once a
 * transcript exists, then confirm, keep or discard. Each step goes through run, so only one runs
 * at a time. The top-level functions at the end repeat call, receive, cleanup and process over
 * MutableState holders.
 */
package com.velvavio.iclinicsalud

import android.Manifest
import android.content.Context
import android.media.MediaRecorder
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.firebase.functions.FirebaseFunctionsException
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Chooses its mode from the arguments: a null field without conversation builds a full note, a
 * non-null field yields literal text handed to onInsert, and conversation attributes each segment
 * to a speaker role. Demo states are routed to separate panels before any recording state is
 * created.
 */
@Composable
fun DictationPanel(
    model: ClinicModel,
    s: UiState,
    field: String? = null,
    conversation: Boolean = false,
    onInsert: ((String, Map<String, Any?>) -> Unit)? = null,
) {
    // Everything after the early return below exists only while opened is true. Setting it false
    // drops that state and disposes the lifecycle effect, which calls cleanup.
    var opened by remember { mutableStateOf(false) }
    var aiInfo by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var aiAccepted by remember { mutableStateOf(false) }
    var usage by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Restarts each time opened changes and does nothing while closed or in demo. If the first
    // call fails, aiAccepted stays false, which keeps recording disabled.
    LaunchedEffect(opened) {
        if (!opened || s.demo) return@LaunchedEffect
        try {
            aiInfo = model.repo.call("accountSecurity", mapOf("action" to "aiInformation"))
            // Only a Boolean true counts as accepted; a missing key or any other value leaves it
            // false.
            aiAccepted = aiInfo?.get("accepted") == true
            usage = obj(
                model.repo.call("clinicalDictation", mapOf("action" to "usage", "workspace" to s.workspace, "patient" to s.patient!!.text("id"))),
                "usage",
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that closing the panel ends the effect without showing
            // the failure notice.
            throw e
        } catch (e: Exception) {
            model.notify("No se pudo cargar la información de privacidad del dictado")
        }
    }
    // Conversation takes precedence over field when choosing the label.
    Action(if (conversation) "Consulta con IA · conversación" else if (field == null) "Dictar con IA" else "🎙 Dictar este campo") { opened = true }

    if (!opened) return
    // Conversation is checked first so that a demo conversation does not fall through to the
    // single-voice demo panel.
    if (s.demo && conversation) {
        ConversationDemoPanel(model, s) { opened = false }
        return
    }
    if (s.demo) {
        DemoVoicePanel(model, s, field, onInsert) { opened = false }
        return
    }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A non-null recorder means recording or paused. The audio file is kept until a transcription
    // succeeds, which makes "Reintentar transcripción" possible.
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var audio by remember { mutableStateOf<File?>(null) }
    var paused by remember { mutableStateOf(false) }
    var seconds by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // An empty map means no server draft yet, which is one of the conditions for starting a
    // recording.
    var draft by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var text by remember { mutableStateOf("") }
    // Maps each label listed in the draft's "labels" to its editable value.
    val fields = remember { mutableStateMapOf<String, String>() }
    var reviewed by remember { mutableStateOf(false) }
    var title by remember { mutableStateOf("Sesión") }
    var date by remember { mutableStateOf(today()) }
    var confirmClose by remember { mutableStateOf(false) }
    var consent by remember { mutableStateOf(false) }
    var rolesReviewed by remember { mutableStateOf(false) }
    // Keys are either a segment index as a string or a speaker tag. Every lookup tries the index
    // first, so a per-segment choice overrides the voice-wide one.
    val roles = remember { mutableStateMapOf<String, String>() }
    // Rebuilt when the workspace or patient id changes, and it requires a non-null patient. For
    // example, field "Motivo" without conversation gives workspace, patient and field, with no
    // mode.
    val args = remember(s.workspace, s.patient?.text("id")) {
        mapOf("workspace" to s.workspace, "patient" to s.patient!!.text("id")) +
            (if (field == null) emptyMap() else mapOf("field" to field)) +
            (if (conversation) mapOf("mode" to "clinical_conversation") else emptyMap())
    }

    // Release errors are swallowed so the recorder reference and audio file are always cleared,
    // whether on close, dispose or a failed stop.
    fun cleanup() {
        try {
            recorder?.release()
        } catch (e: Exception) {
        }
        recorder = null
        audio?.delete()
        audio = null
    }
    // Replaces the local state from a server reply and clears both review flags, so each new
    // server version has to be reviewed again. In field mode a String "reviewedText" is preferred
    // over "text". Field values come from "savedFields", or from "fields" when that is empty.
    fun receive(value: Map<String, Any?>) {
        draft = obj(value, "draft")
        roles.clear()
        for ((key, role) in obj(draft, "roles")) roles[key] = role.toString()
        rolesReviewed = false
        text = if (field != null) draft["reviewedText"] as? String ?: draft.text("text") else draft.text("text")
        title = draft.text("title").ifBlank { "Sesión" }
        date = draft.text("date").ifBlank { today() }
        fields.clear()
        val saved = obj(draft, "savedFields").ifEmpty { obj(draft, "fields") }
        strings(draft, "labels").forEach { fields[it] = saved.text(it) }
        reviewed = false
    }
    // Runs one server step at a time, keeping busy and error in sync.
    fun run(block: suspend () -> Unit) {
        // Taps made while a step runs are dropped. Server errors show their own message; any other
        // failure shows the recovery hint, because the server step may already have happened.
        if (busy) return
        busy = true
        error = ""
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = if (e is FirebaseFunctionsException) {
                    e.message ?: "No se pudo completar el dictado."
                } else {
                    "No se pudo verificar el resultado. Conserva esta ventana y recupera el borrador antes de reintentar."
                }
            } finally {
                // Runs even on cancellation, so busy never stays stuck on.
                busy = false
            }
        }
    }
    // Keys added later win, so the action and extra entries override any equal key in args.
    suspend fun call(action: String, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> =
        model.repo.call("clinicalDictation", args + mapOf("action" to action) + extra)
    // Each segment becomes one line. Example: roles {"0":"Profesional","spk1":"Paciente"} with two
    // segments tagged spk1 gives "[Profesional] …" for segment 0 and "[Paciente] …" for segment 1.
    fun attributed(): String = rows(draft, "segments").mapIndexed { index, segment ->
        val speaker = roles[index.toString()] ?: roles[segment.text("speaker")] ?: "Sin identificar"
        "[$speaker] " + segment.text("text")
    }.joinToString("\n")
    // Sends the current draft id and revision. In conversation mode the text sent is the
    // attributed rebuild, not the text field, along with the roles and their review flag.
    suspend fun process() {
        val payload = mapOf("draft" to draft["id"], "revision" to draft["revision"], "text" to if (conversation) attributed() else text) +
            if (conversation) mapOf("roles" to roles.toMap(), "rolesReviewed" to rolesReviewed) else emptyMap()
        receive(call("structure", payload))
    }
    // Goes through run, so it is ignored while busy. The file must be between 100 bytes and 6 MiB
    // (6,291,456 bytes); otherwise require throws and the generic error appears with the audio
    // kept. The file is deleted only after receive succeeds. Only full-note mode chains straight
    // into structure; field and conversation modes stop at the transcript for review.
    fun transcribe() = run {
        val file = checkNotNull(audio) { "Sin audio" }
        require(file.length() in 100..(6 * 1024 * 1024L))
        val value = call(
            "transcribe",
            mapOf("draft" to draft["id"], "revision" to draft["revision"], "mime" to "audio/mp4", "audio" to Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)),
        )
        receive(value)
        file.delete()
        audio = null
        if (field == null && !conversation) process()
    }

    // On grant, a server draft is started before the recorder. If startRecording throws, run
    // reports the error and recorder stays null.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (!allowed) {
            error = "Permite el micrófono en los ajustes de Android para dictar."
        } else {
            run {
                receive(call("start"))
                startRecording(context) { active, file ->
                    recorder = active
                    audio = file
                    paused = false
                    seconds = 0
                }
            }
        }
    }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // On ON_STOP a running recording is paused, not stopped. If the pause fails, the recording is
    // discarded. onDispose also releases the recorder and deletes the audio whenever the panel
    // leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && recorder != null && !paused) {
                try {
                    recorder?.pause()
                    paused = true
                    error = "Grabación pausada al salir de la app. Puedes reanudarla o finalizarla."
                } catch (e: Exception) {
                    cleanup()
                    error = "No se pudo conservar la grabación al salir de la app."
                }
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            cleanup()
        }
    }
    // Restarts whenever recorder or paused changes, so a pause cancels the pending one-second
    // delay and that partial second is not counted. Setting recorder to null ends the loop at its
    // next check.
    LaunchedEffect(recorder, paused) {
        while (recorder != null && !paused) {
            delay(1000)
            seconds++
            // Stops automatically at five minutes, or one minute for a single field.
            if (seconds >= if (field == null) 300 else 60) {
                try {
                    // The recorder is stopped and released before transcribe reads the file.
                    recorder?.stop()
                    recorder?.release()
                    recorder = null
                    transcribe()
                } catch (e: Exception) {
                    cleanup()
                    error = "No se pudo recuperar el audio."
                }
            }
        }
    }

    // A dismiss while busy is ignored; otherwise it asks for confirmation instead of closing. Taps
    // outside never dismiss.
    Dialog(onDismissRequest = { if (!busy) confirmClose = true }, properties = DialogProperties(dismissOnClickOutside = false)) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
            Panel(if (conversation) "Consulta con IA · conversación" else "Dictado clínico") {
                if (conversation) {
                    Text("Graba la conversación y revisa quién habla antes de procesarla. Hasta 5 minutos por grabación. La identificación puede equivocarse. Informa a todos los participantes y documenta su autorización. El audio se enviará a OpenAI. El perfil de voz es opcional: si lo inscribes, se usará tu muestra para reconocer tus intervenciones; si no, asigna las voces al revisar.")
                    VoiceProfilePanel(model, s)
                    Row {
                        // Locked during a recording or a step. Checking it is required to start in
                        // conversation mode.
                        Checkbox(consent, { consent = it }, enabled = !busy && recorder == null)
                        Text("He informado a los participantes y documentado la autorización correspondiente")
                    }
                }
                Text(
                    if (field == null) {
                        "Dicta solo información clínica, sin identificadores. Hasta 5 minutos; transcripción al finalizar."
                    } else {
                        "Dictado literal de $field. Hasta un minuto. Revisa el texto antes de incorporarlo al formulario."
                    },
                )
                if (s.demo) {
                    Text("Ejemplo de demostración: no se utiliza un modelo ni se envía audio.")
                    Action("Cargar dictado de ejemplo", !busy) {
                        run {
                            receive(call("demo"))
                            if (field == null && !conversation) process()
                        }
                    }
                }
                // Divides the second counts by 60 to show minutes, so 1800 remaining seconds shows
                // as 30.
                usage?.let { available ->
                    Text("Disponibles este mes: ${available.number("remainingSeconds") / 60} de ${available.number("limitSeconds") / 60} minutos")
                }
                if (!aiAccepted && !s.demo) {
                    Text(aiInfo?.text("notice") ?: "Cargando información de privacidad...")
                    // Enabled only once the notice has loaded. Success sets aiAccepted regardless
                    // of what the reply contains.
                    Action("He leído y autorizo el procesamiento descrito", aiInfo != null && !busy) {
                        run {
                            aiInfo = model.repo.call("accountSecurity", mapOf("action" to "acceptAiInformation"))
                            aiAccepted = true
                        }
                    }
                }
                if (busy) LinearProgressIndicator()
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                if (recorder != null) {
                    // Example: 125 seconds shows as "02:05".
                    Text(((if (paused) "Pausado" else "🔴 Grabando") + " %02d:%02d").format(seconds / 60, seconds % 60))
                    Action(if (paused) "Reanudar" else "Pausar", !busy) {
                        try {
                            // paused flips only after pause or resume succeeded, so the label
                            // keeps matching the recorder.
                            if (paused) recorder?.resume() else recorder?.pause()
                            paused = !paused
                        } catch (e: Exception) {
                            error = "No se pudo cambiar la grabación"
                        }
                    }
                    // If stop throws, cleanup deletes the partial file and the user must record
                    // again.
                    Action("Finalizar dictado", !busy) {
                        try {
                            recorder?.stop()
                            recorder?.release()
                            recorder = null
                            transcribe()
                        } catch (e: Exception) {
                            cleanup()
                            error = "No se ha obtenido audio. Vuelve a grabar."
                        }
                    }
                } else {
                    // Enabled only outside demo, after AI acceptance, with consent in conversation
                    // mode, while idle, with no pending audio and no draft. A new recording
                    // therefore first needs a discard.
                    Action(
                        "Comenzar grabación",
                        !s.demo && aiAccepted && (!conversation || consent) && !busy && audio == null && draft.isEmpty(),
                    ) { permission.launch(Manifest.permission.RECORD_AUDIO) }
                    // Shown only while audio from a failed transcription is still held.
                    if (audio != null) Action("Reintentar transcripción", !busy) { transcribe() }
                    Action("Recuperar borrador del servidor", !busy && !s.demo) {
                        run {
                            // Local recording and audio are dropped before the server draft
                            // replaces the local state.
                            cleanup()
                            receive(call("recover"))
                        }
                    }
                }
                // The review area appears only once the draft has an original transcript.
                if (draft.text("originalTranscript").isNotBlank()) {
                    Text("Transcripción original")
                    Text(draft.text("originalTranscript"))
                    if (conversation) {
                        Text("Revisa cada interlocutor")
                        Text("Asigna cada voz en bloque y corrige después las intervenciones sueltas.")
                        groupDictationVoices(rows(draft, "segments")).forEachIndexed { index, voice ->
                            val name = if (voice.speaker == "Profesional") "reconocida como tuya" else ('A' + index).toString()
                            Text("Voz $name (${voice.indices.size} intervenciones)")
                            // If every segment of the voice resolves to the same role, that role
                            // is selected; mixed roles give "" and no tab is selected.
                            val current = voice.indices
                                .map { roles[it.toString()] ?: roles[voice.speaker] ?: "Sin identificar" }
                                .distinct()
                                .singleOrNull() ?: ""
                            SectionTabs(listOf("Profesional", "Paciente", "Acompañante", "Sin identificar").map { it to it }, current, !busy) { role ->
                                roles.putAll(assignDictationVoice(roles.toMap(), voice, role))
                                text = attributed()
                                rolesReviewed = false
                                reviewed = false
                            }
                        }
                        rows(draft, "segments").forEachIndexed { index, segment ->
                            Text(segment.text("text"))
                            val slot = index.toString()
                            val current = roles[slot] ?: roles[segment.text("speaker")] ?: "Sin identificar"
                            SectionTabs(listOf("Profesional", "Paciente", "Acompañante", "Sin identificar").map { it to it }, current, !busy) {
                                // Writes the index key, which overrides the voice-level role for
                                // this segment only.
                                roles[slot] = it
                                text = attributed()
                                rolesReviewed = false
                                reviewed = false
                            }
                        }
                        Row {
                            Checkbox(rolesReviewed, { rolesReviewed = it }, enabled = !busy)
                            Text("He revisado quién habla en cada intervención")
                        }
                    }
                    // Editable only outside conversation mode, where the text is instead rebuilt
                    // from roles.
                    Field(
                        if (field == null) "Texto para procesar" else "Texto para incorporar",
                        text,
                        {
                            text = it
                            reviewed = false
                        },
                        true,
                        !busy && !conversation,
                    )
                    if (field == null) {
                        // Requires no active recording and, in conversation mode, reviewed roles.
                        Action("Volver a procesar", !busy && recorder == null && (!conversation || rolesReviewed)) { run { process() } }
                        Field("Título", title, {
                            title = it
                            reviewed = false
                        }, enabled = !busy)
                        Field("Fecha", date, {
                            date = it
                            reviewed = false
                        }, enabled = !busy)
                        // Recreates the field editors whenever the draft id, revision or review
                        // changes, so no editor keeps state from an earlier draft. The review is
                        // used only while the status is ready_for_review.
                        key(draft["id"], draft["revision"], draft["review"]) {
                            val review = if (draft.text("status") == "ready_for_review") obj(draft, "review") else emptyMap()
                            fields.keys.toList().forEach { label ->
                                Field(label, fields[label] ?: "", {
                                    fields[label] = it
                                    reviewed = false
                                }, true, !busy)
                                DictationFieldOrigin(review, label)
                            }
                            // The callback reports whether addDictationToField produced an update;
                            // null leaves the fields unchanged.
                            DictationReviewPanel(review, fields.toMap(), !busy, { target, value ->
                                val updated = addDictationToField(fields.toMap(), target, value)
                                if (updated != null) {
                                    fields.putAll(updated)
                                    reviewed = false
                                }
                                updated != null
                            }) { reviewed = false }
                        }
                    }
                    Row {
                        Checkbox(reviewed, { reviewed = it }, enabled = !busy)
                        Text("He revisado y validado personalmente el contenido")
                    }
                    if (field == null) {
                        // Saving requires the text to equal the server's draft text and, in
                        // conversation mode, the roles to equal the draft's roles. Example:
                        // changing a role after structuring disables saving until "Volver a
                        // procesar" runs.
                        Action(
                            "Guardar en historial",
                            !busy && reviewed && draft.text("status") == "ready_for_review" && text == draft.text("text") &&
                                (!conversation || roles.toMap() == obj(draft, "roles")),
                        ) {
                            run {
                                // Confirms the note and shows the reloaded patient, as the server writes the note on "confirm".
                                confirmDictationDraft(fields, model, s, mutableStateOf(draft), mutableStateOf(title), mutableStateOf(date), args, mutableStateOf(recorder), mutableStateOf(audio), mutableStateOf(opened))
                                cleanup()
                                opened = false
                            }
                        }
                    }
                    if (field != null) {
                        Action(
                            "Añadir texto revisado al campo",
                            !busy && reviewed && text.isNotBlank() && listOf("ready_for_review", "confirmed").contains(draft.text("status")),
                        ) {
                            run {
                                // Confirms the reviewed text, then passes it and the confirmed
                                // draft to onInsert. A null onInsert only closes the panel.
                                val confirmed = call("confirm", mapOf("draft" to draft["id"], "revision" to draft["revision"], "text" to text))
                                onInsert?.invoke(text, obj(confirmed, "draft"))
                                cleanup()
                                opened = false
                            }
                        }
                    }
                    Action(if (draft.text("status") == "confirmed") "Cerrar" else "Conservar borrador y cerrar", !busy) {
                        run {
                            // Only an unconfirmed draft is sent with "keep", together with its
                            // edits and, in conversation mode, its roles.
                            if (draft.text("status") != "confirmed") {
                                call(
                                    "keep",
                                    mapOf("draft" to draft["id"], "revision" to draft["revision"], "text" to text, "title" to title, "date" to date, "fields" to fields.toMap()) +
                                        if (conversation) mapOf("roles" to roles.toMap()) else emptyMap(),
                                )
                            }
                            cleanup()
                            opened = false
                        }
                    }
                }
                TextButton({ confirmClose = true }, enabled = !busy) { Text("Descartar dictado") }
            }
        }
    }
    if (confirmClose) {
        AlertDialog(
            onDismissRequest = { confirmClose = false },
            confirmButton = {
                TextButton({
                    run {
                        // The server discard runs only when a draft id exists; local cleanup
                        // always runs.
                        if (draft["id"] != null) call("discard", mapOf("draft" to draft["id"], "revision" to draft["revision"]))
                        cleanup()
                        confirmClose = false
                        opened = false
                    }
                }) { Text("Descartar") }
            },
            dismissButton = { TextButton({ confirmClose = false }) { Text("Cancelar") } },
            title = { Text("¿Descartar el dictado?") },
            text = { Text("Se eliminarán el audio y el borrador de este dictado.") },
        )
    }
}

/**
 * Names the file by the current millisecond inside cacheDir. MPEG_4 with AAC matches the
 * "audio/mp4" mime sent by transcribe. The setters follow MediaRecorder's required order: source,
 * format, encoder, output file, prepare, start. onReady runs only after start succeeds; on any
 * failure the recorder is released, the file deleted and the exception rethrown to the caller's
 * run.
 */
private fun startRecording(context: Context, onReady: (MediaRecorder, File) -> Unit) {
    val file = File(context.cacheDir, "dictado-${System.currentTimeMillis()}.m4a")
    val active = MediaRecorder()
    try {
        active.setAudioSource(MediaRecorder.AudioSource.MIC)
        active.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        active.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        active.setOutputFile(file.absolutePath)
        active.prepare()
        active.start()
        onReady(active, file)
    } catch (e: Exception) {
        active.release()
        file.delete()
        throw e
    }
}

// The MutableState twins of DictationPanel's local call, receive, cleanup and process, for the
// helpers outside the panel.
internal suspend fun call(model: ClinicModel, args: Map<String, String>, action: String, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    model.repo.call("clinicalDictation", args + mapOf("action" to action) + extra)

/**
 * Forwards unchanged to the top-level call, with extra required.
 */
internal suspend fun dictationPanelCall(model: ClinicModel, args: Map<String, String>, action: String, extra: Map<String, Any?>) = call(model, args, action, extra)

/**
 * Performs the same steps as the panel's receive. draft.value is set first, so every later read
 * uses the new draft.
 */
internal fun receive(
    roles: SnapshotStateMap<String, String>,
    field: String?,
    fields: SnapshotStateMap<String, String>,
    draft: MutableState<Map<String, Any?>>,
    rolesReviewed: MutableState<Boolean>,
    text: MutableState<String>,
    title: MutableState<String>,
    date: MutableState<String>,
    reviewed: MutableState<Boolean>,
    value: Map<String, Any?>,
) {
    draft.value = obj(value, "draft")
    roles.clear()
    for ((key, role) in obj(draft.value, "roles")) roles[key] = role.toString()
    rolesReviewed.value = false
    text.value = if (field != null) draft.value["reviewedText"] as? String ?: draft.value.text("text") else draft.value.text("text")
    title.value = draft.value.text("title").ifBlank { "Sesión" }
    date.value = draft.value.text("date").ifBlank { today() }
    fields.clear()
    val saved = obj(draft.value, "savedFields").ifEmpty { obj(draft.value, "fields") }
    strings(draft.value, "labels").forEach { fields[it] = saved.text(it) }
    reviewed.value = false
}

/**
 * Same as the panel's cleanup: release errors are ignored, and both holders always end up null.
 */
internal fun cleanup(recorder: MutableState<MediaRecorder?>, audio: MutableState<File?>) {
    try {
        recorder.value?.release()
    } catch (e: Exception) {
    }
    recorder.value = null
    audio.value?.delete()
    audio.value = null
}

/**
 * Forwards unchanged to the top-level cleanup.
 */
internal fun dictationPanelCleanup(recorder: MutableState<MediaRecorder?>, audio: MutableState<File?>) = cleanup(recorder, audio)

// In conversation mode the text sent is rebuilt from segments and roles.
internal suspend fun dictationPanelProcess(
    conversation: Boolean,
    roles: SnapshotStateMap<String, String>,
    draft: MutableState<Map<String, Any?>>,
    reviewedTranscript: MutableState<String>,
    rolesReviewed: MutableState<Boolean>,
    model: ClinicModel,
    params: Map<String, String>,
    selectedField: String?,
    reviewedFields: SnapshotStateMap<String, String>,
    reportTitle: MutableState<String>,
    reportDate: MutableState<String>,
    reviewed: MutableState<Boolean>,
) {
    // Uses the same lookup order as the panel's attributed: the segment index, then the speaker
    // tag, then "Sin identificar". It is built even outside conversation mode but is sent only in
    // that mode.
    val attributed = rows(draft.value, "segments").mapIndexed { index, segment ->
        val speaker = roles[index.toString()] ?: roles[segment.text("speaker")] ?: "Sin identificar"
        "[$speaker] " + segment.text("text")
    }.joinToString("\n")
    // Outside conversation mode, the text sent is reviewedTranscript's value.
    val payload = mapOf("draft" to draft.value["id"], "revision" to draft.value["revision"], "text" to if (conversation) attributed else reviewedTranscript.value) +
        if (conversation) mapOf("roles" to roles.toMap(), "rolesReviewed" to rolesReviewed.value) else emptyMap()
    // selectedField decides whether "reviewedText" is preferred. Every holder is overwritten,
    // including both review flags.
    receive(
        roles, selectedField, reviewedFields, draft, rolesReviewed, reviewedTranscript, reportTitle, reportDate, reviewed,
        call(model, params, "structure", payload),
    )
}

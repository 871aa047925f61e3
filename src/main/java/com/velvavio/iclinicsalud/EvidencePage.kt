/*
 * Builds the clinical evidence screen in Compose, with all of its per-workspace state held in one
 * EvidenceStates instance that is passed, one holder at a time, to the helper functions behind
 * each button. Each helper is started through f.run, and most actions are disabled while f.busy is
 * true. Helpers write their results back into those same holders, so one holder such as current or
 * rows is shared by many actions. When the workspace changes, the status loader runs again and a
 * fresh EvidenceStates is created. Uploads arrive through the EvidenceUploads state flow, and
 * sound plays through EvidencePlayback.
 */
package com.velvavio.iclinicsalud

import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.velvavio.iclinicsalud.ComposableSingletonsEvidenceScreen as L

/**
 * Each call makes a new holder, so every field of EvidenceStates gets its own state and none are
 * shared by accident.
 */
private fun rowsState() = mutableStateOf(emptyList<Map<String, Any?>>())
private fun mapState() = mutableStateOf(emptyMap<String, Any?>())
private fun textState() = mutableStateOf("")
private fun flagState() = mutableStateOf(false)

/** What the evidence screen holds for its helpers: service status, weekly summary, form, result, jobs, audio, export, follow-up and library. */
private class EvidenceStates {
    // Everything in this group is passed to evidenceStatusLoader; the status line shows only once
    // checked is true, and max starts at 1 before any status arrives.
    val active = flagState(); val backgroundJobs = flagState(); val checked = flagState(); val max = mutableIntStateOf(1)
    val weekly = mapState(); val weeklyEnabled = flagState(); val weeklyTopics = textState(); val weeklyConsent = flagState()
    // interpretPico and copyQuestion fill only the keys present here.
    val pico = mutableStateMapOf("population" to "", "intervention" to "", "comparison" to "", "outcome" to "")
    // The search fields are plain text; the advanced ones are hidden unless advanced is set, but
    // the search helpers receive them either way, so a hidden value still travels with a request.
    val query = textState(); val terms = textState(); val mode = textState(); val from = textState(); val to = textState(); val language = textState(); val population = textState(); val sex = textState(); val type = textState()
    val confirmed = flagState(); val fullText = flagState(); val advanced = flagState()
    // current is the open result and is empty when nothing is open; selected holds the ids of the
    // sources ticked in the sources tab; tab starts on "sources".
    val current = mapState(); val rows = rowsState(); val selected = mutableStateOf(emptySet<String>()); val title = textState(); val history = rowsState(); val tab = mutableStateOf("sources"); val ocrReviewed = flagState()
    val jobs = rowsState()
    // Both stop buttons increase sequence and clear playback; sequence and preparing are also
    // handed to every audio helper and to PreparingDisposable.
    val audio = mapState(); val audioChapters = rowsState(); val preparing = flagState(); val sequence = mutableIntStateOf(0)
    // The starting values "apa" and "es" match option keys offered by the two Choose controls.
    val style = mutableStateOf("apa"); val reportLanguage = mutableStateOf("es")
    val followup = textState(); val followupConsent = flagState()
    // documents holds the ids ticked in the library list, and asking about documents stays
    // disabled while it is empty; libraryLimit starts at 0 and is filled by loadLibrary.
    val library = rowsState(); val libraryLimit = mutableIntStateOf(0); val documents = mutableStateOf(emptySet<String>()); val documentQuestion = textState(); val sharedLibrary = rowsState(); val shareConsent = flagState()
}

/**
 * The keys must match those of pico, and the list order sets the order of the four PICO fields.
 */
private val picoLabels = listOf("population" to "P · Paciente o problema", "intervention" to "I · Intervención", "comparison" to "C · Comparación", "outcome" to "O · Resultado")

/**
 * Only the checkbox toggles the value; the label next to it is plain text and does not respond to
 * clicks.
 */
@Composable
private fun Check(label: String, checked: Boolean, onChange: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(checked, onChange); Text(label) }

/** Clinical evidence research of the open specialty; every request goes to clinicalEvidence through the screen's helpers, and a refusal shows as the screen's error. */
@Composable
fun EvidenceScreen(model: ClinicModel, s: UiState, export: (Map<String, Any?>, ByteArray) -> Unit, external: (String) -> Unit) = with(remember(s.workspace) { EvidenceStates() }) {
    // f.busy gates most buttons below, and every helper call is handed to f.run.
    val f = featureState()
    // Upload state is read from EvidenceUploads rather than from EvidenceStates, so it is not
    // reset when the workspace changes.
    val upload by EvidenceUploads.state.collectAsState()
    // These four flags use remember without a key, so unlike EvidenceStates they survive a
    // workspace change; shown holds the text of the info dialog, and a blank value means the
    // dialog is closed.
    var manage by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var shown by remember { mutableStateOf("") }
    var audioText by remember { mutableStateOf(false) }
    // A cancelled picker gives a null uri, and then nothing starts; the query text is read at the
    // moment of picking and sent with the file.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri != null) EvidenceUploads.start(model.repo, s.workspace, uri, query.value) }
    // Keyed on the workspace, so the status is loaded again for each new workspace.
    LaunchedEffect(s.workspace) { f.run { evidenceStatusLoader(model, s, active, backgroundJobs, max, weekly, weeklyEnabled, weeklyTopics, checked) } }
    // The analysed study of an upload becomes the current search, with its audio when there is one.
    LaunchedEffect(upload.upload, upload.audio) {
        // Uploads without a search object are ignored; since the effect is keyed on both fields,
        // new audio alone also runs it again.
        if (obj(upload.upload, "search").isEmpty()) return@LaunchedEffect
        receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, upload.upload)
        // This runs after receive so that text(current.value, "id") is already the id of the new
        // result; the audio is queued without starting playback.
        if (upload.audio.isNotEmpty()) { audio.value = upload.audio; EvidencePlayback.load(Base64.decode(text(upload.audio, "content"), Base64.DEFAULT), text(current.value, "id"), autoPlay = false) }
    }
    // Keyed on Unit, so these dispose only when the screen leaves composition, not on a workspace
    // change.
    DisposableEffect(Unit) { PreparingDisposable(preparing, sequence) }
    DisposableEffect(Unit) { EvidenceAudioDisposeEffect() }
    PageHeading("Evidencia clínica", s.specialty)
    FeatureStatus(f)
    // For example, with active true, max 5 and background jobs off, this reads "Servicio activo ·
    // hasta 5 fuentes por análisis · trabajos en segundo plano: no".
    if (checked.value) Text(if (active.value) "Servicio activo · hasta ${max.intValue} fuentes por análisis · trabajos en segundo plano: ${if (backgroundJobs.value) "sí" else "no"}" else "La evidencia clínica no está activa en esta especialidad.")
    Panel("Pregunta clínica") {
        Field("Pregunta", query.value, { query.value = it }, multiline = true)
        // A key missing from pico shows as an empty field rather than null.
        picoLabels.forEach { (key, label) -> Field(label, pico[key].orEmpty(), { pico[key] = it }) }
        Check("He revisado la pregunta", confirmed.value) { confirmed.value = it }
        TextButton({ advanced.value = !advanced.value }, content = L.advancedOptionsLabel)
        if (advanced.value) {
            // Each pair links a label to its holder, and typing writes straight into that holder.
            listOf("Términos de búsqueda" to terms, "Modo" to mode, "Desde (año)" to from, "Hasta (año)" to to, "Idioma" to language, "Población" to population, "Sexo" to sex, "Tipo de estudio" to type).forEach { (label, v) -> Field(label, v.value, { v.value = it }) }
            Check("Solo texto completo", fullText.value) { fullText.value = it }
        }
        // The review checkbox is passed along but is not needed to enable this or the search
        // button; only a non-blank query and not being busy are.
        Action("Interpretar como PICO", !f.busy && query.value.isNotBlank()) { f.run { interpretPico(pico, f, query, terms, mode, confirmed, from, to, language, population, sex, type, fullText, model, s, advanced) } }
        Action("Buscar evidencia", !f.busy && query.value.isNotBlank()) { f.run { runEvidenceResearch(f, backgroundJobs, pico, query, terms, mode, confirmed, from, to, language, population, sex, type, fullText, model, s, jobs, preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, tab) } }
    }
    // The panel appears only when a result is open, and a blank title falls back to "Resultado".
    if (current.value.isNotEmpty()) Panel(title.value.ifBlank { "Resultado" }) {
        SectionTabs(listOf("sources" to "Fuentes", "summary" to "Resumen"), tab.value, !f.busy) { tab.value = it }
        if (tab.value == "summary") {
            rows(obj(current.value, "summary"), "claims").forEach { Text(text(it, "text")) }
            Row {
                // A blank context or notice leaves shown blank, so clicking opens no dialog.
                TextButton({ shown = text(current.value, "context") }, content = L.contextUsedLabel)
                TextButton({ shown = text(current.value, "notice") }, content = L.viewNoticeLabel)
            }
            // Only a literal true shows the OCR review; null or any other value hides it.
            if (current.value["ocrReviewRequired"] == true) {
                Check("He revisado la lectura OCR", ocrReviewed.value) { ocrReviewed.value = it }
                Action("Confirmar lectura OCR", !f.busy && ocrReviewed.value) { f.run { confirmOcr(current, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, rows, max, selected, title, history, tab, f) } }
            }
            Field("Pregunta de seguimiento", followup.value, { followup.value = it })
            Check("Acepto enviar esta pregunta al servicio de evidencia", followupConsent.value) { followupConsent.value = it }
            // Asking needs the consent box, a non-blank question and not being busy.
            Action("Preguntar", !f.busy && followupConsent.value && followup.value.isNotBlank()) { f.run { evidenceFollowupRequest(f, current, backgroundJobs, followup, model, s, jobs, preparing, sequence, ocrReviewed, audio, audioChapters, rows, max, selected, title, history, followupConsent, tab) } }
        } else rows.value.forEach { r ->
            val id = text(r, "id")
            // Ticking adds the id to selected and unticking removes it; rows that share an id
            // share one tick.
            Check(text(r, "title"), id in selected.value) { selected.value = if (it) selected.value + id else selected.value - id }
            Row {
                TextButton({ external(text(r, "url")) }, content = L.openSourceLabel)
                TextButton({ f.run { evidenceReadFullTextAction(r, f, current, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, rows, max, selected, title, history, tab) } }, enabled = !f.busy) { Text("Leer texto completo") }
            }
        }
        // These four actions work on the open result and the current selection in selected.
        Action("Resumir las fuentes seleccionadas", !f.busy) { f.run { evidenceSummarizeJob(backgroundJobs, current, selected, f, model, s, jobs, preparing, sequence, ocrReviewed, audio, audioChapters, rows, max, title, history, tab) } }
        Action("Revisión crítica", !f.busy) { f.run { evidenceReviewJob(backgroundJobs, current, selected, f, model, s, jobs, preparing, sequence, ocrReviewed, audio, audioChapters, rows, max, title, history, tab) } }
        Action("Buscar de nuevo sin caché", !f.busy) { f.run { evidenceResearchRequest(current, model, s, backgroundJobs, f, jobs, preparing, sequence, ocrReviewed, audio, audioChapters, rows, max, selected, title, history) } }
        Action("Actualizar resultado", !f.busy) { f.run { refreshEvidenceResult(current, selected, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, rows, max, title, history) } }
        TextButton({ manage = !manage }, content = L.customizeAnalysisLabel)
        if (manage) {
            Field("Título", title.value, { title.value = it })
            Action("Renombrar", !f.busy) { f.run { renameEvidence(current, title, model, s, history) } }
            Choose("Estilo de citas", style.value, listOf("apa" to "APA", "vancouver" to "Vancouver")) { style.value = it }
            Choose("Idioma del informe", reportLanguage.value, listOf("es" to "Español", "en" to "Inglés")) { reportLanguage.value = it }
            Action("Exportar resumen", !f.busy) { f.run { exportSummary(export, current, style, model, s) } }
            Action("Exportar informe", !f.busy) { f.run { exportReport(export, current, style, reportLanguage, model, s) } }
            // This only opens the confirmation dialog; the deletion runs from its confirm button.
            TextButton({ deleting = true }, enabled = !f.busy, content = L.deleteSearchLabel)
        }
    }
    if (current.value.isNotEmpty()) Panel("Audio del resumen") {
        Action("Preparar audio", !f.busy) { f.run { prepareAndLoadAudio(preparing, sequence, current, model, s, audio) } }
        Action("Capítulos", !f.busy) { f.run { loadAudioChapters(f, current, model, s, audioChapters) } }
        audioChapters.value.forEach { c -> TextButton({ f.run { playChapter(c, preparing, sequence, current, model, s, audio) } }, enabled = !f.busy) { Text(text(c, "title")) } }
        if (audioChapters.value.isNotEmpty()) Action("Preparar todos los capítulos", !f.busy) { f.run { prepareAudioChapters(model, f, sequence, current, audio, preparing, s, audioChapters) } }
        // Stopping clears the queue and marks preparation as ended but keeps audio, so share and
        // transcript stay available.
        if (preparing.value) TextButton({ sequence.intValue += 1; preparing.value = false; EvidencePlayback.clear() }, content = L.stopSequenceLabel)
        // The controls also show when EvidencePlayback still holds queued items after audio was
        // emptied.
        if (audio.value.isNotEmpty() || EvidencePlayback.count > 0) {
            Row {
                TextButton({ EvidencePlayback.previous() }, content = L.previousLabel)
                TextButton({ if (EvidencePlayback.playing) EvidencePlayback.pause() else EvidencePlayback.play() }, content = L.playPauseLabel)
                TextButton({ EvidencePlayback.next() }, content = L.nextLabel)
            }
            // The label depends on queue length: with more than one item it speaks of clearing the
            // queue.
            TextButton({ sequence.intValue += 1; EvidencePlayback.clear(); audio.value = emptyMap() }, content = if (EvidencePlayback.count > 1) L.stopAndClearQueueLabel else L.stopAudioLabel)
        }
        if (audio.value.isNotEmpty()) {
            // The audio is decoded again on each click; with a blank title the file name is
            // "resumen.mp3".
            TextButton({ export(mapOf("name" to "${title.value.ifBlank { "resumen" }}.mp3", "mime" to "audio/mpeg"), Base64.decode(text(audio.value, "content"), Base64.DEFAULT)) }, content = L.shareAudioLabel)
            TextButton({ audioText = !audioText }, content = L.audioTextLabel)
            if (audioText) Text(text(audio.value, "text"))
        }
    }
    Panel("Mi historial") {
        Action("Ver mi historial", !f.busy) { f.run { loadSearchHistory(f, model, s, history) } }
        history.value.forEach { h ->
            Text(text(h, "title").ifBlank { text(h, "query") })
            Row {
                // The same loadSearch call opens items from the library below.
                TextButton({ f.run { loadSearch(h, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history) } }, enabled = !f.busy) { Text("Abrir") }
                TextButton({ f.run { copyQuestionFromSearch(h, model, s, pico, f, query, terms, mode, from, to, language, population, sex, type, fullText) } }, enabled = !f.busy) { Text("Copiar pregunta") }
            }
        }
    }
    Panel("Resumen semanal") {
        Check("Recibir un resumen semanal", weeklyEnabled.value) { weeklyEnabled.value = it }
        Field("Temas", weeklyTopics.value, { weeklyTopics.value = it })
        Check("Acepto que se preparen resúmenes con estos temas", weeklyConsent.value) { weeklyConsent.value = it }
        Action("Guardar preferencias", !f.busy) { f.run { saveWeeklyPreferences(f, weeklyEnabled, weeklyTopics, weeklyConsent, model, s, weekly) } }
        // The two weekly actions hand f.run an action object instead of a lambda.
        Action("Preparar resumen semanal", !f.busy) { f.run(WeeklyPrepareAction(f, model, s, weekly, weeklyEnabled, weeklyTopics)) }
        Action("Abrir resumen semanal", !f.busy) { f.run(OpenWeeklySummaryAction(weekly, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, tab)) }
    }
    Panel("Mis trabajos científicos") {
        Action("Ver mis trabajos científicos", !f.busy) { f.run { loadLibrary(f, model, s, library, libraryLimit, documents) } }
        library.value.forEach { d ->
            val id = text(d, "id")
            Check(text(d, "title"), id in documents.value) { documents.value = if (it) documents.value + id else documents.value - id }
            Row {
                TextButton({ f.run { loadSearch(d, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history) } }, enabled = !f.busy) { Text("Abrir") }
                // Sharing stays disabled until the consent box below the list is ticked.
                TextButton({ f.run { shareStudy(d, f, shareConsent, model, s) } }, enabled = !f.busy && shareConsent.value) { Text("Compartir") }
            }
        }
        Check("Acepto compartir mis estudios con esta especialidad", shareConsent.value) { shareConsent.value = it }
        Field("Pregunta sobre mis documentos", documentQuestion.value, { documentQuestion.value = it })
        // Unlike most helpers, this call gets plain values read at click time, so later edits do
        // not reach the request.
        Action("Consultar mis documentos", !f.busy && documents.value.isNotEmpty() && documentQuestion.value.isNotBlank()) { f.run { evidenceScreenAskDocuments(f, backgroundJobs.value, documentQuestion.value, documents.value, model, s, jobs, preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, tab) } }
        Text("Trabajos en segundo plano")
        // The whole job list is replaced with the "jobs" rows of the reply.
        Action("Ver trabajos", !f.busy) { f.run { jobs.value = rows(evidenceScreenCall(model, s, "jobsList"), "jobs") } }
        jobs.value.forEach { job ->
            Text("${text(job, "operation")} · ${text(job, "status")}")
            Row {
                TextButton({ f.run { evidenceScreenCancelJob(job, model, s, jobs) } }, enabled = !f.busy) { Text("Cancelar") }
                TextButton({ f.run { evidenceScreenRetryJob(job, f, model, s, jobs) } }, enabled = !f.busy) { Text("Reintentar") }
                // Only jobs with a non-blank resultId offer to open a result.
                if (text(job, "resultId").isNotBlank()) TextButton({ f.run { evidenceScreenOpenSearch(job, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history) } }, enabled = !f.busy) { Text("Abrir resultado") }
            }
        }
    }
    Panel("Estudios") {
        // Gated by the upload's own busy flag, not f.busy, and the picker offers only PDF
        // documents.
        Action("Subir estudio PDF (hasta 50 MB)", !upload.busy) { picker.launch(arrayOf("application/pdf")) }
        if (upload.message.isNotBlank()) Text(upload.message, color = teal)
        if (upload.busy) TextButton({ EvidenceUploads.cancel() }, content = L.cancelUploadLabel)
        Action("Ver estudios compartidos", !f.busy) { f.run { loadSharedLibrary(f, model, s, sharedLibrary) } }
        sharedLibrary.value.forEach { d ->
            Text(text(d, "title"))
            Row {
                TextButton({ f.run { importSharedStudy(d, f, model, s, preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, library) } }, enabled = !f.busy) { Text("Incorporar una copia") }
                TextButton({ f.run { withdrawStudy(d, f, model, s, sharedLibrary) } }, enabled = !f.busy) { Text("Retirar") }
            }
        }
    }
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        confirmButton = { TextButton({ deleting = false; f.run { evidenceDeleteAction(current, model, s, audio, rows, history) } }, content = L.deleteLabel) },
        dismissButton = { TextButton({ deleting = false }, content = L.cancelLabel) },
        title = L.deleteSearchTitle,
        text = L.deleteSearchText,
    )
    // Both dismissing and the close button reset shown to blank, which hides the dialog.
    if (shown.isNotBlank()) AlertDialog({ shown = "" }, confirmButton = { TextButton({ shown = "" }, content = L.closeLabel) }, text = { Text(shown) })
}

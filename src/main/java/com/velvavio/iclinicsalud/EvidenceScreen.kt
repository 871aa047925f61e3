package com.velvavio.iclinicsalud

import android.util.Base64
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException

/*
 * Shared helpers of the evidence screen. Every request goes to the clinicalEvidence function with
 * the action and the open workspace, as EvidenceUploadService does. An empty map in `current` or
 * `audio` means no search or no audio.
 */
internal suspend fun call(model: ClinicModel, s: UiState, action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    model.repo.call("clinicalEvidence", data + mapOf("action" to action, "workspace" to s.workspace))
internal suspend fun evidenceScreenCall(model: ClinicModel, s: UiState, action: String, data: Map<String, Any?> = emptyMap()) = call(model, s, action, data)
internal suspend fun callEvidence(model: ClinicModel, s: UiState, action: String, data: Map<String, Any?> = emptyMap()) = call(model, s, action, data)

/**
 * Shows the "search" of a response: it becomes the current search, its sources the rows, and the
 * first `max` sources (the AI limit) the selection. Audio, chapters and any preparation of the
 * previous result stop, and the OCR review must be confirmed again. The search moves to the top of
 * the history.
 */
internal fun receive(
    preparing: MutableState<Boolean>, sequence: MutableIntState, ocrReviewed: MutableState<Boolean>,
    audio: MutableState<Map<String, Any?>>, audioChapters: MutableState<List<Map<String, Any?>>>,
    current: MutableState<Map<String, Any?>>, rows: MutableState<List<Map<String, Any?>>>, max: MutableIntState,
    selected: MutableState<Set<String>>, title: MutableState<String>, history: MutableState<List<Map<String, Any?>>>,
    response: Map<String, Any?>,
) {
    val search = obj(response, "search")
    preparing.value = false; sequence.intValue += 1; EvidencePlayback.clear()
    audio.value = emptyMap()
    audioChapters.value = emptyList()
    ocrReviewed.value = false
    current.value = search
    rows.value = rows(search, "sources")
    selected.value = rows.value.take(max.intValue).map { text(it, "id") }.toSet()
    title.value = text(search, "title")
    val id = text(search, "id")
    if (id.isNotBlank()) history.value = (listOf(search) + history.value.filter { text(it, "id") != id }).take(50)
}

// Queues the action as a server job instead of waiting for it, then reloads the job list.
internal suspend fun evidenceScreenEnqueue(feature: FeatureState, model: ClinicModel, s: UiState, jobs: MutableState<List<Map<String, Any?>>>, action: String, payload: Map<String, Any?>) {
    call(model, s, "jobCreate", mapOf("operation" to action, "requestId" to newId(), "input" to payload))
    jobs.value = rows(call(model, s, "jobsList"), "jobs")
    feature.message = "Trabajo en cola. Puedes recuperarlo en Mis trabajos científicos."
}

/**
 * Generates and plays the audio of a summary that has claims, as the upload does. A failed audio
 * leaves the summary as it is and only says so.
 */
internal suspend fun automaticAudio(f: FeatureState, current: MutableState<Map<String, Any?>>, preparing: MutableState<Boolean>, sequence: MutableIntState, model: ClinicModel, s: UiState, audio: MutableState<Map<String, Any?>>) {
    if (obj(current.value, "summary").rows("claims").isEmpty()) return
    try {
        loadAudio(preparing, sequence, current, model, s, audio)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        f.message = "Resumen preparado. Puedes volver a generar el audio desde el informe."
    }
}

/**
 * Requests the audio of the current search and plays it. The reply is dropped when the sequence
 * moved on meanwhile (another result, a stop, or leaving the screen).
 */
internal suspend fun loadAudio(preparing: MutableState<Boolean>, sequence: MutableIntState, current: MutableState<Map<String, Any?>>, model: ClinicModel, s: UiState, audio: MutableState<Map<String, Any?>>) {
    val token = sequence.intValue + 1
    sequence.intValue = token
    preparing.value = true
    try {
        val searchId = text(current.value, "id")
        val result = call(model, s, "audio", mapOf("searchId" to searchId))
        if (sequence.intValue != token) return
        audio.value = result
        EvidencePlayback.load(Base64.decode(text(result, "content"), Base64.DEFAULT), searchId, autoPlay = true)
    } finally {
        if (sequence.intValue == token) preparing.value = false
    }
}

/**
 * Generates every chapter of the plan in turn and plays them as one queue. Stopping the sequence
 * (or leaving the screen) moves the sequence on and drops the rest.
 */
internal suspend fun prepareChapters(model: ClinicModel, feature: FeatureState, sequence: MutableIntState, current: MutableState<Map<String, Any?>>, audio: MutableState<Map<String, Any?>>, preparing: MutableState<Boolean>, s: UiState, audioChapters: MutableState<List<Map<String, Any?>>>) {
    val token = sequence.intValue + 1
    sequence.intValue = token
    val generation = EvidencePlayback.beginPreparation()
    audio.value = emptyMap()
    preparing.value = true
    try {
        val searchId = text(current.value, "id")
        val chapters = audioChapters.value
        val parts = chapters.mapIndexed { index, chapter ->
            feature.message = "Preparando capítulo ${index + 1} de ${chapters.size}…"
            val result = call(model, s, "audio", mapOf("searchId" to searchId, "chapter" to number(chapter, "index").toInt()))
            if (sequence.intValue != token) return
            Base64.decode(text(result, "content"), Base64.DEFAULT)
        }
        if (EvidencePlayback.loadQueue(parts, "$searchId:chapters", generation)) feature.message = "Capítulos preparados. Se reproducen en orden."
    } finally {
        if (sequence.intValue == token) preparing.value = false
    }
}

// Keeps the weekly summary state and copies its preferences into the form.
internal fun receiveWeekly(weekly: MutableState<Map<String, Any?>>, weeklyEnabled: MutableState<Boolean>, weeklyTopics: MutableState<String>, result: Map<String, Any?>) {
    weekly.value = result
    weeklyEnabled.value = result["enabled"] == true
    weeklyTopics.value = text(result, "topics")
}

// The research request built from the form; a stored search carries the same keys.
internal fun evidencePayload(
    pico: SnapshotStateMap<String, String>, query: MutableState<String>, terms: MutableState<String>, mode: MutableState<String>,
    confirmed: MutableState<Boolean>, from: MutableState<String>, to: MutableState<String>, language: MutableState<String>,
    population: MutableState<String>, sex: MutableState<String>, type: MutableState<String>, fullText: MutableState<Boolean>,
): Map<String, Any?> = mapOf(
    "query" to query.value, "pico" to pico.toMap(), "terms" to terms.value, "mode" to mode.value, "confirmed" to confirmed.value,
    "from" to from.value, "to" to to.value, "language" to language.value, "population" to population.value,
    "sex" to sex.value, "type" to type.value, "fullText" to fullText.value,
)

// Puts a stored search's question and filters back into the form (the reverse of evidencePayload).
internal fun copyQuestion(
    pico: SnapshotStateMap<String, String>, f: FeatureState, query: MutableState<String>, terms: MutableState<String>,
    mode: MutableState<String>, from: MutableState<String>, to: MutableState<String>, language: MutableState<String>,
    population: MutableState<String>, sex: MutableState<String>, type: MutableState<String>, fullText: MutableState<Boolean>,
    search: Map<String, Any?>,
) {
    query.value = text(search, "query")
    pico.keys.toList().forEach { key -> pico[key] = text(obj(search, "pico"), key) }
    terms.value = text(search, "terms")
    mode.value = text(search, "mode")
    from.value = text(search, "from")
    to.value = text(search, "to")
    language.value = text(search, "language")
    population.value = text(search, "population")
    sex.value = text(search, "sex")
    type.value = text(search, "type")
    fullText.value = search["fullText"] == true
    f.message = "Pregunta copiada. Revísala antes de buscar."
}

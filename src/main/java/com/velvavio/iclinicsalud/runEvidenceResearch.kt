/*
 * Runs an evidence search with the current form, either as a queued background job or as a direct
 * call whose reply fills the results state. On the direct path the reply goes to receive, the view
 * switches to the summary tab and a message reports whether a summary was produced. Automatic
 * audio starts last, after receive has stored the new current result.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun runEvidenceResearch(
    feature: FeatureState,
    backgroundJobs: MutableState<Boolean>,
    pico: SnapshotStateMap<String, String>,
    query: MutableState<String>,
    terms: MutableState<String>,
    mode: MutableState<String>,
    confirmed: MutableState<Boolean>,
    from: MutableState<String>,
    to: MutableState<String>,
    language: MutableState<String>,
    population: MutableState<String>,
    sex: MutableState<String>,
    type: MutableState<String>,
    fullText: MutableState<Boolean>,
    model: ClinicModel,
    uiState: UiState,
    jobs: MutableState<List<Map<String, Any?>>>,
    preparing: MutableState<Boolean>,
    sequence: MutableIntState,
    ocrReviewed: MutableState<Boolean>,
    audio: MutableState<Map<String, Any?>>,
    audioChapters: MutableState<List<Map<String, Any?>>>,
    current: MutableState<Map<String, Any?>>,
    rows: MutableState<List<Map<String, Any?>>>,
    max: MutableIntState,
    selected: MutableState<Set<String>>,
    title: MutableState<String>,
    history: MutableState<List<Map<String, Any?>>>,
    tab: MutableState<String>
) {
    // With background jobs on, only the job is enqueued; this path does not wait for a result,
    // change the tab or start audio.
    if (backgroundJobs.value) {
        evidenceScreenEnqueue(
            feature,
            model,
            uiState,
            jobs,
            "research",
            evidencePayload(
                pico,
                query,
                terms,
                mode,
                confirmed,
                from,
                to,
                language,
                population,
                sex,
                type,
                fullText
            )
        )
    } else {
        // The direct call adds a fresh requestId that the queued payload does not carry.
        val result = callEvidence(
            model,
            uiState,
            "research",
            evidencePayload(
                pico,
                query,
                terms,
                mode,
                confirmed,
                from,
                to,
                language,
                population,
                sex,
                type,
                fullText
            ) + mapOf("requestId" to newId())
        )
        // receive is given every result-related state holder so that one reply can update them
        // together.
        receive(
            preparing,
            sequence,
            ocrReviewed,
            audio,
            audioChapters,
            current,
            rows,
            max,
            selected,
            title,
            history,
            result
        )
        tab.value = "summary"
        // A non-empty "summary" object counts as success; otherwise the reply's "analysisError"
        // text is shown, or a generic hint when that text is blank.
        feature.message =
            if (obj(
                    current.value,
                    "summary"
                )
                    .isNotEmpty()
            ) "Análisis preparado. Puedes leerlo y descargar el informe."
            else text(current.value, "analysisError").ifBlank { "No se ha podido elaborar una síntesis. Revisa las fuentes o amplía la pregunta." }
        automaticAudio(feature, current, preparing, sequence, model, uiState, audio)
    }
}

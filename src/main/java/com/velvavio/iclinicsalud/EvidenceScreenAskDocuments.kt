/*
 * Sends a question about a chosen set of document ids with scientificOnly set to true, either as a
 * queued background job or as a direct model call. The direct path passes the result to receive,
 * switches to the summary tab, sets a message and then calls automaticAudio.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun evidenceScreenAskDocuments(
    feature: FeatureState,
    backgroundJobs: Boolean,
    documentQuestion: String,
    documents: Set<String>,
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
    tab: MutableState<String>,
) {
    // When backgroundJobs is true, the request is only enqueued through evidenceScreenEnqueue, and
    // none of the screen state below is touched.
    if (backgroundJobs) {
        // Same keys as the direct call but with no requestId. The Set becomes a List, so an empty
        // selection sends an empty list.
        val payload = mapOf("query" to documentQuestion, "scientificOnly" to true, "documentIds" to documents.toList())
        evidenceScreenEnqueue(feature, model, uiState, jobs, "askDocuments", payload)
    } else {
        // The direct call adds a fresh requestId from newId on each ask.
        val result =
            evidenceScreenCall(
                model,
                uiState,
                "askDocuments",
                mapOf(
                    "query" to documentQuestion,
                    "scientificOnly" to true,
                    "documentIds" to documents.toList(),
                    "requestId" to newId(),
                )
            )
        // receive gets the whole result and every state holder, so current is read only after this
        // call.
        receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, result)
        tab.value = "summary"
        // Reading current after receive means the check sees whatever receive stored.
        val analysisError = text(current.value, "analysisError")
        // A blank analysisError selects the saved-query text. Any other value is shown as the
        // message itself.
        feature.message = if (analysisError.isBlank()) "Consulta guardada. Puedes abrir el resumen PDF." else analysisError
        // Runs last, after current and the message are set.
        automaticAudio(feature, current, preparing, sequence, model, uiState, audio)
    }
}

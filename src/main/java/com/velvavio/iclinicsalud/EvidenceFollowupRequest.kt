/*
 * Sends an "askDocuments" request made of the follow-up text, the current search's id as
 * parentSearchId, and scientificOnly set to true. With background jobs on, the request is only
 * queued. Otherwise the answer goes through receive into the shared screen state, and then the
 * follow-up inputs are reset.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Asks a follow-up question on the current search; when run directly, resets the follow-up input and starts the automatic audio.
internal suspend fun evidenceFollowupRequest(feature: FeatureState, current: MutableState<Map<String, Any?>>, backgroundJobs: MutableState<Boolean>, followup: MutableState<String>, model: ClinicModel, uiState: UiState, jobs: MutableState<List<Map<String, Any?>>>, preparing: MutableState<Boolean>, sequence: MutableIntState, ocrReviewed: MutableState<Boolean>, audio: MutableState<Map<String, Any?>>, audioChapters: MutableState<List<Map<String, Any?>>>, rows: MutableState<List<Map<String, Any?>>>, max: MutableIntState, selected: MutableState<Set<String>>, title: MutableState<String>, history: MutableState<List<Map<String, Any?>>>, followupConsent: MutableState<Boolean>, tab: MutableState<String>) = run {
    val parentSearchId = text(current.value, "id")
    // The queued payload has no requestId, and in this branch the follow-up text, consent and tab
    // keep their values.
    if (backgroundJobs.value) evidenceScreenEnqueue(feature, model, uiState, jobs, "askDocuments", mapOf("query" to followup.value, "parentSearchId" to parentSearchId, "scientificOnly" to true))
    else {
        // Each direct call gets a fresh requestId from newId().
        receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, evidenceScreenCall(model, uiState, "askDocuments", mapOf("query" to followup.value, "parentSearchId" to parentSearchId, "scientificOnly" to true, "requestId" to newId())))
        // These steps run after receive has updated current, so the message comes from the new
        // result's analysisError and automaticAudio works on the new search.
        followup.value = ""; followupConsent.value = false; tab.value = "summary"; feature.message = text(current.value, "analysisError"); automaticAudio(feature, current, preparing, sequence, model, uiState, audio)
    }
}

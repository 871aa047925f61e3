/*
 * Reruns the research for the search held in current, after first asking for that search's cached
 * result, keyed by its id, to be dropped. The same map from current is the payload in both
 * branches. The direct path adds a fresh requestId and passes the response to receive, which
 * updates the shared screen state.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Clears the cached search, then reruns the research either as a background job or directly.
internal suspend fun evidenceResearchRequest(current: MutableState<Map<String, Any?>>, model: ClinicModel, uiState: UiState, backgroundJobs: MutableState<Boolean>, feature: FeatureState, jobs: MutableState<List<Map<String, Any?>>>, preparing: MutableState<Boolean>, sequence: MutableIntState, ocrReviewed: MutableState<Boolean>, audio: MutableState<Map<String, Any?>>, audioChapters: MutableState<List<Map<String, Any?>>>, rows: MutableState<List<Map<String, Any?>>>, max: MutableIntState, selected: MutableState<Set<String>>, title: MutableState<String>, history: MutableState<List<Map<String, Any?>>>) = run {
    // Read once, so the cache call and the research call both use the same map even if current
    // changes while suspended.
    val item = current.value
    // The result of this call is not used, and it runs before either branch.
    evidenceScreenCall(model, uiState, "invalidateCache", mapOf("searchId" to text(item, "id")))
    if (backgroundJobs.value) evidenceScreenEnqueue(feature, model, uiState, jobs, "research", item)
    else receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, evidenceScreenCall(model, uiState, "research", item + ("requestId" to newId())))
}

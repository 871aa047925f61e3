/*
 * Fetches the full text of one source for the current search and passes the response to receive
 * with the shared states. It then switches to the summary tab, shows any analysis error and hands
 * off to automaticAudio.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun evidenceReadFullTextAction(r: Map<String, Any?>, f: FeatureState, current: MutableState<Map<String, Any?>>, model: ClinicModel, s: UiState, preparing: MutableState<Boolean>, sequence: MutableIntState, ocrReviewed: MutableState<Boolean>, audio: MutableState<Map<String, Any?>>, audioChapters: MutableState<List<Map<String, Any?>>>, rows: MutableState<List<Map<String, Any?>>>, max: MutableIntState, selected: MutableState<Set<String>>, title: MutableState<String>, history: MutableState<List<Map<String, Any?>>>, tab: MutableState<String>) {
    // Each request gets a new requestId from newId().
    val full = call(model, s, "readFullText", mapOf("searchId" to text(current.value, "id"), "sourceId" to text(r, "id"), "requestId" to newId()))
    receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, full)
    tab.value = "summary"
    // Read after receive, so the message uses current as receive left it.
    f.message = text(current.value, "analysisError")
    automaticAudio(f, current, preparing, sequence, model, s, audio)
}

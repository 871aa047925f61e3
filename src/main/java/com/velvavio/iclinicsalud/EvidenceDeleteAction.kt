/*
 * Deletes the current search through the model's "delete" call, then clears it from the local
 * history and empties the audio, current search and rows.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun evidenceDeleteAction(current: MutableState<Map<String, Any?>>, model: ClinicModel, s: UiState, audio: MutableState<Map<String, Any?>>, rows: MutableState<List<Map<String, Any?>>>, history: MutableState<List<Map<String, Any?>>>) {
    call(model, s, "delete", mapOf("searchId" to text(current.value, "id")))
    // The deleted search leaves the history and its audio stops.
    history.value = history.value.filter { text(it, "id") != text(current.value, "id") }; EvidencePlayback.clear()
    audio.value = mapOf()
    // Cleared only after the history filter, which still needs the current id to find the deleted
    // entry.
    current.value = mapOf()
    rows.value = listOf()
}

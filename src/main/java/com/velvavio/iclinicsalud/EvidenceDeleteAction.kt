package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun evidenceDeleteAction(current: MutableState<Map<String, Any?>>, model: ClinicModel, s: UiState, audio: MutableState<Map<String, Any?>>, rows: MutableState<List<Map<String, Any?>>>) {
    // The search id must be read before current is cleared below.
    call(model, s, "delete", mapOf("searchId" to text(current.value, "id")))
    audio.value = mapOf()
    current.value = mapOf()
    rows.value = listOf()
}

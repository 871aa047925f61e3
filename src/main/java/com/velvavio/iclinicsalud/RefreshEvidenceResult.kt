/*
 * Reloads the current search result by calling the get action with the current id and passing the
 * response to receive along with every screen state holder.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun refreshEvidenceResult(
    current: MutableState<Map<String, Any?>>,
    selected: MutableState<Set<String>>,
    model: ClinicModel,
    state: UiState,
    preparing: MutableState<Boolean>,
    sequence: MutableIntState,
    ocrReviewed: MutableState<Boolean>,
    audio: MutableState<Map<String, Any?>>,
    audioChapters: MutableState<List<Map<String, Any?>>>,
    rows: MutableState<List<Map<String, Any?>>>,
    max: MutableIntState,
    title: MutableState<String>,
    history: MutableState<List<Map<String, Any?>>>,
) {
    // Unlike review and summarize, this sends no source ids and leaves the tab unchanged.
    receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, call(model, state, "get", mapOf("searchId" to current.value.text("id"))))
}

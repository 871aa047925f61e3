/*
 * Loads a stored search through the model's get action and passes the result to receive together
 * with all the screen state holders.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun evidenceScreenOpenSearch(
    job: Map<String, Any?>,
    model: ClinicModel,
    uiState: UiState,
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
) {
    // Uses the job's resultId, not its id, as the searchId.
    val result = evidenceScreenCall(model, uiState, "get", mapOf("searchId" to text(job, "resultId")))
    // Unlike the direct document question, this does not change the tab, message or audio.
    receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, result)
}

/*
 * Asks for a summary of the current search's selected sources, queuing it when background jobs are
 * on and otherwise calling directly and passing the response to receive.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun evidenceSummarizeJob(
    backgroundJobs: MutableState<Boolean>,
    current: MutableState<Map<String, Any?>>,
    selected: MutableState<Set<String>>,
    feature: FeatureState,
    model: ClinicModel,
    state: UiState,
    jobs: MutableState<List<Map<String, Any?>>>,
    preparing: MutableState<Boolean>,
    sequence: MutableIntState,
    ocrReviewed: MutableState<Boolean>,
    audio: MutableState<Map<String, Any?>>,
    audioChapters: MutableState<List<Map<String, Any?>>>,
    rows: MutableState<List<Map<String, Any?>>>,
    max: MutableIntState,
    title: MutableState<String>,
    history: MutableState<List<Map<String, Any?>>>,
    tab: MutableState<String>,
) {
    // Same shape as the review payload: the current search id plus the selected source ids as a
    // list.
    val payload = mapOf("searchId" to current.value.text("id"), "sourceIds" to selected.value.toList())
    // Only the direct path ends with the tab set to summary, since also hangs off the receive
    // call.
    if (backgroundJobs.value) evidenceScreenEnqueue(feature, model, state, jobs, "summarize", payload)
    else receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, call(model, state, "summarize", payload))
        .also { tab.value = "summary" }
}

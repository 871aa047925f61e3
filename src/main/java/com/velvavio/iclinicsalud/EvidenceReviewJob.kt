/*
 * Runs a review of the current search over its selected sources, either queued as a background job
 * or called at once and applied to screen state.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun evidenceReviewJob(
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
    // Built from the current result's id and the selected source ids, copied from the set into a
    // list.
    val payload = mapOf("searchId" to current.value.text("id"), "sourceIds" to selected.value.toList())
    // The also attaches to receive only, so the tab switches to summary on the immediate path, not
    // when the job is queued.
    if (backgroundJobs.value) evidenceScreenEnqueue(feature, model, state, jobs, "review", payload)
    else receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, call(model, state, "review", payload))
        .also { tab.value = "summary" }
}

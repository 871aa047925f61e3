/*
 * Sends a confirmOCR request for the current search's id with reviewed set to true, passes the
 * reply to receive with the screen state it takes, then switches to the summary tab and calls
 * automaticAudio.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun confirmOcr(
    current: MutableState<Map<String, Any?>>,
    model: ClinicModel,
    s: UiState,
    preparing: MutableState<Boolean>,
    sequence: MutableIntState,
    ocrReviewed: MutableState<Boolean>,
    audio: MutableState<Map<String, Any?>>,
    audioChapters: MutableState<List<Map<String, Any?>>>,
    rows: MutableState<List<Map<String, Any?>>>,
    max: MutableIntState,
    selected: MutableState<Set<String>>,
    title: MutableState<String>,
    history: MutableState<List<Map<String, Any?>>>,
    tab: MutableState<String>,
    f: FeatureState,
) {
    val h = call(model, s, "confirmOCR", mapOf("searchId" to text(current.value, "id"), "reviewed" to true))
    receive(preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history, h)
    tab.value = "summary"
    // Runs after receive and the tab change, so it is given current as receive left it.
    automaticAudio(f, current, preparing, sequence, model, s, audio)
}

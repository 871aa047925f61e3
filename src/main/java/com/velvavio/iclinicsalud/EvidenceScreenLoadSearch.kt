/*
 * Loads a search by the id in h through a get call and passes the reply straight to receive, the
 * same handler confirmOcr uses, so both update the same screen state.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Expression body: it returns whatever receive returns.
 */
internal suspend fun loadSearch(
    h: Map<String, Any?>,
    model: ClinicModel,
    s: UiState,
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
) = receive(
    preparing, sequence, ocrReviewed, audio, audioChapters, current, rows, max, selected, title, history,
    call(model, s, "get", mapOf("searchId" to text(h, "id")))
)

/*
 * Fetches a stored search by the id in h, takes its search object and passes it to copyQuestion
 * along with the PICO map and each question field state.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun copyQuestionFromSearch(
    h: Map<String, Any?>,
    model: ClinicModel,
    s: UiState,
    pico: SnapshotStateMap<String, String>,
    f: FeatureState,
    query: MutableState<String>,
    terms: MutableState<String>,
    mode: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    language: MutableState<String>,
    population: MutableState<String>,
    sex: MutableState<String>,
    type: MutableState<String>,
    fullText: MutableState<Boolean>,
) {
    // The id comes from h rather than from a current search, so a search other than the one on
    // screen can be copied.
    val search = obj(call(model, s, "get", mapOf("searchId" to text(h, "id"))), "search")
    copyQuestion(pico, f, query, terms, mode, from, to, language, population, sex, type, fullText, search)
}

/*
 * Sends the current search form to the evidence service's "interpret" action. It then writes the
 * reply back into the existing PICO fields, the search terms and the user message, and opens the
 * advanced view.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

suspend fun interpretPico(
    pico: SnapshotStateMap<String, String>,
    feature: FeatureState,
    query: MutableState<String>,
    terms: MutableState<String>,
    mode: MutableState<String>,
    confirmed: MutableState<Boolean>,
    from: MutableState<String>,
    to: MutableState<String>,
    language: MutableState<String>,
    population: MutableState<String>,
    sex: MutableState<String>,
    type: MutableState<String>,
    fullText: MutableState<Boolean>,
    model: ClinicModel,
    uiState: UiState,
    advanced: MutableState<Boolean>
) {
    val result = callEvidence(
        model,
        uiState,
        "interpret",
        evidencePayload(
            pico,
            query,
            terms,
            mode,
            confirmed,
            from,
            to,
            language,
            population,
            sex,
            type,
            fullText
        )
    )
    // Only keys already present in the map are refreshed, so keys that exist only in the reply are
    // ignored; the keys are copied to a list before the loop writes into the map.
    pico.keys.toList().forEach { key -> pico[key] = text(obj(result, "pico"), key) }
    terms.value = text(result, "terms")
    advanced.value = true
    feature.message = text(result, "note")
}

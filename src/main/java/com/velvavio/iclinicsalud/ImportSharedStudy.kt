/*
 * Imports a shared study, opens the private copy the import returns, and passes that copy with
 * every screen state holder to receive. It then reloads the library and sets a confirmation
 * message. The steps must run in this order, because each call needs the previous result. The
 * library refresh comes last, so the listing is fetched after the import.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun importSharedStudy(
    document: Map<String, Any?>,
    feature: FeatureState,
    model: ClinicModel,
    state: UiState,
    preparing: MutableState<Boolean>,
    sequence: MutableIntState,
    ocrReviewed: MutableState<Boolean>,
    audio: MutableState<Map<String, Any?>>,
    audioChapters: MutableState<List<Map<String, Any?>>>,
    current: MutableState<Map<String, Any?>>,
    studyRows: MutableState<List<Map<String, Any?>>>,
    max: MutableIntState,
    selected: MutableState<Set<String>>,
    title: MutableState<String>,
    history: MutableState<List<Map<String, Any?>>>,
    library: MutableState<List<Map<String, Any?>>>,
) {
    // Consent is always sent as true here, unlike shareStudy, which passes the user's current
    // choice.
    val imported =
        call(
            model,
            state,
            "importSharedStudy",
            mapOf("sharedId" to text(document, "id"), "consent" to true),
        )
    // Open the private copy created by the import
    val workingCopy = call(model, state, "get", mapOf("searchId" to text(imported, "searchId")))
    receive(
        preparing,
        sequence,
        ocrReviewed,
        audio,
        audioChapters,
        current,
        studyRows,
        max,
        selected,
        title,
        history,
        workingCopy,
    )
    // The refresh only updates the document rows; libraryLimit and the selection stay as they
    // were.
    library.value = rows(call(model, state, "library"), "documents")
    feature.message = "Copia incorporada. Selecciónala para consultar."
}

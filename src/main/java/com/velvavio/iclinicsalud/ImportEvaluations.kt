package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun importEvaluations(
    items: List<Map<String, Any?>>,
    f: FeatureState,
    delegate: MutableState<Map<String, Any?>>,
    repo: Repository,
    uiState: UiState,
    model: ClinicModel,
    importedDelegate: MutableState<List<Map<String, Any?>>?>
) {
    persist(
        repo, uiState, model, delegate, mapOf(
            "bodyComposition" to (rows(delegate.value, "bodyComposition") + items)
        )
    )
    // If persist throws, the pending import stays set and no message shows, so it can be retried.
    importedDelegate.value = null
    f.saved("Evaluaciones importadas")
}

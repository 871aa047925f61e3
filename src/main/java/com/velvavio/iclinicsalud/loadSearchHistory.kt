/*
 * Fetches this workspace's saved searches through the "history" action, stores the reply's
 * "searches" rows and shows a fixed notice.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun loadSearchHistory(
    feature: FeatureState,
    model: ClinicModel,
    uiState: UiState,
    history: MutableState<List<Map<String, Any?>>>
) {
    val result = callEvidence(model, uiState, "history")
    history.value = rows(result, "searches")
    feature.message = "Últimas 50 búsquedas de este espacio."
}

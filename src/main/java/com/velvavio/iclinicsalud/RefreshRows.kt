/*
 * Passes its arguments, in the same order, straight to refresh, exactly as refreshPolling does, so
 * the two behave identically.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

private suspend fun refreshRows(
    f: FeatureState,
    ticket: MutableState<String>,
    model: ClinicModel,
    s: UiState,
    p: Map<String, Any?>,
    rows: MutableState<List<Map<String, Any?>>>,
    polling: MutableState<Boolean>
) {
    refresh(f, ticket, model, s, p, rows, polling)
}

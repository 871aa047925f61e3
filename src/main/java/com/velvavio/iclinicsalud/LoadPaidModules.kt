/*
 * Fetches the paid-module data for the current organization through the repository and stores the
 * result in dataState; state.org must be non-null.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun loadPaidModules(model: ClinicModel, state: UiState, dataState: MutableState<Map<String, Any?>>) {
    dataState.value = model.repo.call("paidModules",
        mapOf("action" to "get", "org" to state.org!!.text("id")))
}

/*
 * Fetches the template library list for the current kind and stores the returned map in dataState.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun clinicalTemplateLibraryLoad(
    model: ClinicModel, state: UiState,
    kindState: MutableState<String>,
    dataState: MutableState<Map<String, Any?>>
) {
    dataState.value = clinicalTemplateLibraryCall(model, state, kindState, "list")
}

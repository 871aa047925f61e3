/*
 * Marks a template as default by sending its id with the default action, then reports the save.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun clinicalTemplateLibrarySelectDefault(
    t: Map<String, Any?>, f: FeatureState, model: ClinicModel, state: UiState,
    kindState: MutableState<String>
) {
    clinicalTemplateLibraryCall(model, state, kindState, "default", mapOf("templateId" to text(t, "id")))
    f.saved()
}

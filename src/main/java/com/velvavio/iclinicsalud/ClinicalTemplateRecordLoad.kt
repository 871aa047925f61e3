/*
 * Picks the template for a clinical record. An existing record keeps its stored snapshot, while a
 * new one asks the repository for the choices and the selected template.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun clinicalTemplateRecordLoad(old: Map<String, Any?>, model: ClinicModel, state: UiState, kind: String, templateState: MutableState<Map<String, Any?>>, choicesState: MutableState<List<Map<String, Any?>>>) {
    if (old.isNotEmpty()) {
        val snapshot = obj(old, "templateSnapshot")
        // With no snapshot, a base template is rebuilt from the specialty, the kind and the
        // record's saved field names.
        templateState.value = snapshot.ifEmpty { nativeBaseTemplate(state.specialty, kind, obj(old, "fields").keys.toList()) }
        return
    }
    val r = model.repo.call("clinicalTemplates", mapOf("action" to "list", "workspace" to state.workspace, "kind" to kind))
    // Base always comes first; the legacy entry is kept only when its id is legacy.
    choicesState.value = listOf(obj(r, "base")) + listOf(obj(r, "legacy")).filter { text(it, "id") == "legacy" } + rows(r, "templates")
    // Falls back to base when no choice matches the selected id.
    templateState.value = choicesState.value.firstOrNull { text(it, "id") == text(r, "selected") } ?: obj(r, "base")
}

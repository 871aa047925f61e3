/*
 * Loads the form at path, the workspace's bonus-program settings and the org's paid modules into
 * three states, in that order.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun loadSettingsScreen(
    r: Repository,
    s: UiState,
    path: String,
    form: MutableState<Map<String, Any?>>,
    bonus: MutableState<Map<String, Any?>>,
    addons: MutableState<Map<String, Any?>>,
) {
    form.value = r.get(path) ?: emptyMap<String, Any?>()
    bonus.value = r.get("workspaces/${s.workspace}/settings/bonusProgram") ?: emptyMap<String, Any?>()
    // Throws if s.org is null, after form and bonus have already been set.
    addons.value = r.call("paidModules", mapOf("action" to "get", "org" to text(s.org!!, "id")))
}

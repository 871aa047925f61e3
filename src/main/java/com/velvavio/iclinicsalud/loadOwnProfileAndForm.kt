/*
 * Loads the profile tied to record r, using fixed sample data in demo mode and the
 * agendaAvailability service otherwise, then copies the record into the form state.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

private suspend fun loadOwnProfileAndForm(
    s: UiState,
    repo: Repository,
    r: Map<String, Any?>,
    ownState: MutableState<Map<String, Any?>>,
    formState: MutableState<Map<String, Any?>>
) {
    ownState.value = if (s.demo) {
        mapOf("name" to "Ana García · ejemplo ficticio", "phone" to "600000000")
    } else {
        repo.call("agendaAvailability", mapOf("action" to "profile", "workspace" to text(r, "workspace")))
    }
    formState.value = r
}

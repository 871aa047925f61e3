/*
 * Loads the workspace's shares, narrowed to one patient when given. For clinic organizations it
 * also fetches the sharing inbox. Each sharingScreenCall request carries the action and workspace
 * merged with any extra data.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun loadShares(
    repo: Repository,
    s: UiState,
    p: Map<String, Any?>?,
    sharesState: MutableState<List<Map<String, Any?>>>,
    inboxState: MutableState<Map<String, Any?>?>
) {
    // A null patient keeps every share; otherwise only rows whose patientId text equals the
    // patient's id remain.
    sharesState.value = repo.list("shares", "workspace", s.workspace).filter {
        p == null || text(it, "patientId") == text(p, "id")
    }
    // Other or missing organization kinds leave inboxState unchanged.
    if (s.org?.let { text(it, "kind") } == "clinic") {
        inboxState.value = sharingScreenCall(repo, s, "list")
    }
}

/** Calls the specialty-sharing function for the current workspace. */
internal suspend fun sharingScreenCall(repo: Repository, s: UiState, action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    repo.call("specialtySharing", mapOf("action" to action, "workspace" to s.workspace) + data)

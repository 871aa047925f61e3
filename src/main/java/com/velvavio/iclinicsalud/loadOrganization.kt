/*
 * Refreshes organization data into Compose state: public centers plus the user's own join requests
 * on the centers screen, otherwise the org's members, requests and document.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun loadOrganization(s: UiState, repo: Repository, centersState: MutableState<List<Map<String, Any?>>>, requestsState: MutableState<List<Map<String, Any?>>>, orgState: MutableState<Map<String, Any?>>, membersState: MutableState<List<Map<String, Any?>>>) {
    if (s.screen == "centers") {
        centersState.value = repo.list("publicCenters")
        requestsState.value = repo.list("joinRequests", "uid", repo.currentUid)
        return
    }
    // A blank org id, or a user who is not the owner, leaves all state unchanged.
    if (text(orgState.value, "id").isBlank() || text(orgState.value, "owner") != repo.currentUid) return
    val id = text(orgState.value, "id")
    membersState.value = repo.list("members", "org", id)
    requestsState.value = repo.list("joinRequests", "org", id)
    orgState.value = repo.get("orgs/" + text(orgState.value, "id")) ?: emptyMap()
}

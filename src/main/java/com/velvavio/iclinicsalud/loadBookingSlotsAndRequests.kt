/*
 * Fills the booking view's slot and request lists for either a professional or a patient, writing
 * results into the Compose states passed in.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

private suspend fun loadBookingSlotsAndRequests(
    professional: Boolean,
    repo: Repository,
    s: UiState,
    dateState: MutableState<String>,
    slotsState: MutableState<List<Map<String, Any?>>>,
    requestsState: MutableState<List<Map<String, Any?>>>
) {
    slotsState.value = if (professional) {
        repo.list("publicSlots")
            .filter {
                // Dates are compared as strings, so a slot stays only if its date sorts at or
                // after today().
                text(it, "status") == "available" &&
                text(it, "date") >= today() &&
                (!professional || text(it, "workspace") == s.workspace)
            }
    } else {
        rows(repo.call("agendaAvailability", mapOf("action" to "list", "date" to dateState.value)), "slots")
    }
    // Professionals get every booking in their workspace; patients get only bookings whose uid
    // matches the current user.
    val filterField = if (professional) "workspace" else "uid"
    requestsState.value = repo.list("bookings", filterField, if (professional) s.workspace else repo.currentUid)
}

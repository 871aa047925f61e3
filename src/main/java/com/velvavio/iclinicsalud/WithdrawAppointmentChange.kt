/*
 * Sends withdraw and accept actions to the "appointmentChanges" call, naming the workspace and the
 * "id" texts of the appointment and the change.
 */
package com.velvavio.iclinicsalud

/**
 * f.saved() runs only after the call returns, so a failing call never marks the change as saved.
 */
suspend fun withdrawAppointmentChange(repo: Repository, s: UiState, a: Map<String, Any?>, proposal: Map<String, Any?>, f: FeatureState) {
    repo.call("appointmentChanges", mapOf("action" to "withdraw", "workspace" to s.workspace, "appointment" to text(a, "id"), "change" to text(proposal, "id")))
    f.saved()
}

/** Accepts the pending change of an appointment, for FeatureState.run. */
fun acceptChange(repo: Repository, s: UiState, a: Map<String, Any?>, change: Map<String, Any?>): suspend () -> Unit = {
    repo.call("appointmentChanges", mapOf("action" to "accept", "workspace" to s.workspace, "appointment" to text(a, "id"), "change" to text(change, "id")))
}

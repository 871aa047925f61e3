/*
 * Fetches, for a global admin, the selected organization's members and its clinical-evidence
 * settings, using the organization id.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/** Detalle de una clínica (admin global): miembros y evidencia clínica. */
suspend fun loadOrganizationDetails(
    model: ClinicModel,
    organization: MutableState<Map<String, Any?>>,
    members: MutableState<List<Map<String, Any?>>>,
    evidence: MutableState<Map<String, Any?>>,
) {
    model.repo.requireGlobalAdmin()
    // Runs before the evidence call, so members is already updated if that later call throws.
    members.value = model.repo.list("members", "org", text(organization.value, "id"))
    evidence.value =
        model.repo.call(
            "clinicalEvidence",
            mapOf("action" to "adminGet", "org" to text(organization.value, "id")),
        )
}

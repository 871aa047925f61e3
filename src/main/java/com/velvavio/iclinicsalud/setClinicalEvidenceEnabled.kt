/*
 * Turns clinical evidence on or off for one specialty of the held organization through an admin
 * call, then marks the feature saved.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/** Activa/desactiva la evidencia clínica de una especialidad. */
suspend fun setClinicalEvidenceEnabled(
    model: ClinicModel,
    specialty: String,
    value: Boolean,
    f: FeatureState,
    organization: MutableState<Map<String, Any?>>,
) {
    model.repo.requireGlobalAdmin()
    model.repo.call(
        "clinicalEvidence",
        mapOf(
            "action" to "adminSet",
            "org" to text(organization.value, "id"),
            "specialty" to specialty,
            "enabled" to value,
        ),
    )
    // Reached only if the repository call returns without throwing.
    f.saved()
}

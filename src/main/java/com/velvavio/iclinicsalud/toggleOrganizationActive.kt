/*
 * Flips an organization's active flag, saves it, then updates local state and closes the
 * confirmation.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/** Activar/desactivar la clínica. Solo administrador global. */
suspend fun toggleOrganizationActive(
    model: ClinicModel,
    f: FeatureState,
    organization: MutableState<Map<String, Any?>>,
    confirm: MutableState<Boolean>,
) {
    val org = organization.value
    // Only an explicit false gives true; true, null or a missing key gives false.
    val next = org.get("active") == false // activa ⇄ desactiva
    model.repo.requireGlobalAdmin()
    model.repo.patch(
        "orgs/${text(organization.value, "id")}",
        mapOf("active" to next),
    )
    organization.value = organization.value + mapOf("active" to next)
    // Clears the confirmation only after the patch succeeds.
    confirm.value = false
    f.saved()
}

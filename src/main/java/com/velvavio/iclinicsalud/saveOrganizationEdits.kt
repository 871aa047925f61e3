/*
 * Validates and trims an organization's edited fields, saves them under its id, then merges them
 * into the held organization state.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/** Actualiza campos básicos de la clínica (admin global). */
suspend fun saveOrganizationEdits(
    form: Map<String, String>,
    model: ClinicModel,
    organization: MutableState<Map<String, Any?>>,
) {
    val name = (form.get("name").orEmpty()).trim()
    require(name.isNotBlank()) { "Indica el nombre" }
    // Every form key is trimmed and sent, not only the three whose length is checked below.
    val patch =
        form.mapValues {
            it.value.trim()
        }
    // Checks run before the admin check, so invalid input fails without calling the repository.
    require(
        (patch.get("name").orEmpty()).length <= 200 &&
            (patch.get("address").orEmpty()).length <= 300 &&
            (patch.get("phone").orEmpty()).length <= 40,
    ) { "Revisa la longitud de los datos" }
    model.repo.requireGlobalAdmin()
    model.repo.patch("orgs/${text(organization.value, "id")}", patch)
    // Map plus lets patch values replace the old ones, so the state matches what was saved.
    organization.value = organization.value + patch
}

/*
 * Checks for a global admin, then creates an organization from the form, passing absent fields as
 * empty strings.
 */
package com.velvavio.iclinicsalud

suspend fun createOrganizationFromForm(
    form: Map<String, String>,
    model: ClinicModel,
) {
    model.repo.requireGlobalAdmin()
    model.createOrg(
        (form.get("name").orEmpty()),
        (form.get("email").orEmpty()),
        (form.get("kind").orEmpty()),
        (form.get("specialty").orEmpty()),
    )
}

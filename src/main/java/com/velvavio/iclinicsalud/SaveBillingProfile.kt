/*
 * Saves a billing form split into identity and presentation parts: live mode sends one versioned
 * backend call, demo mode patches two repository paths.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun saveBillingProfile(
    state: UiState,
    repo: Repository,
    w: String,
    org: String,
    billingProfile: MutableState<Map<String, Any?>>,
    form: Map<String, String>
) {
    // Every form key other than template and accent goes into identity.
    val identity = form.filterKeys { it !in listOf("template", "accent") }
    // A form missing template or accent sends null for that entry.
    val presentation = mapOf("template" to form["template"], "accent" to form["accent"])
    if (!state.demo) {
        commerceScreenCall(
            repo,
            w,
            org,
            "billingProfile",
            mapOf(
                "operation" to "save",
                "identity" to identity,
                "presentation" to presentation,
                "version" to number(billingProfile.value, "version")
            )
        )
    } else {
        repo.patch("orgs/$org", mapOf("legalIdentity" to identity))
        repo.patch("orgs/$org/fiscal/config", mapOf("invoicePresentation" to presentation))
    }
}

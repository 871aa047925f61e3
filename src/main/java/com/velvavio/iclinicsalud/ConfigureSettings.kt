/*
 * Sends workspace settings to the configure call as boolean flags; only the exact text "true"
 * counts as true.
 */
package com.velvavio.iclinicsalud

private suspend fun configureSettings(
    space: String,
    repo: Repository,
    w: String,
    org: String,
    form: Map<String, String>
) {
    val flags = form.mapValues { it.value == "true" }
    commerceScreenCall(repo, w, org, "configure", mapOf("workspace" to space) + flags)
}

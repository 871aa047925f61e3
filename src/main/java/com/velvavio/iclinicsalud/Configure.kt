/*
 * Sends settings as booleans to the configure action; only the exact string "true" becomes true.
 */
package com.velvavio.iclinicsalud

internal suspend fun configure(
    settings: Map<String, String>,
    repo: Repository,
    w: String,
    org: String,
) {
    commerceScreenCall(
        repo, w, org, "configure",
        settings.mapValues { (_, value) -> value == "true" },
    )
}

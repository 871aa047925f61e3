/*
 * Sends only the record's id to the retryFiscal action, nothing else.
 */
package com.velvavio.iclinicsalud

internal suspend fun retryFiscal(
    r: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String,
) {
    commerceScreenCall(repo, w, org, "retryFiscal", mapOf("id" to r["id"]))
}

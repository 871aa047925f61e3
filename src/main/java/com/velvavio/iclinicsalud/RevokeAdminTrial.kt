/*
 * Revokes the admin AI trial for the email read from r.
 */
package com.velvavio.iclinicsalud

suspend fun revokeAdminTrial(repo: Repository, r: Map<String, Any?>) {
    repo.globalCall(
        "demoAiTrials",
        mapOf("action" to "adminRevoke", "email" to text(r, "email"))
    )
}

/*
 * Enables the report scope for one professional uid in the target workspace, and the request is
 * sent already marked as confirmed.
 */
package com.velvavio.iclinicsalud

suspend fun setReportScope(repo: Repository, target: String, professional: String) {
    repo.globalCall(
        "clinicalRempeAdmin",
        mapOf(
            "action" to "setReportScope",
            "workspace" to target,
            "uid" to professional,
            "enabled" to true,
            "confirmed" to true
        )
    )
}

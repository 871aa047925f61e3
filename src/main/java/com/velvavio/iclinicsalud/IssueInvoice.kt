package com.velvavio.iclinicsalud

internal suspend fun issueInvoice(i: Map<String, Any?>, repo: Repository, w: String, org: String) {
    // Only the invoice id is added to the commerce call.
    commerceScreenCall(repo, w, org, "issue", mapOf("id" to i["id"]))
}

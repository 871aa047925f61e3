package com.velvavio.iclinicsalud

/** Cancel a record's fiscal registration. */
internal suspend fun cancelFiscalAction(
    i: Map<String, Any?>,
    r: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String,
    pd: Map<String, String>,
    requestId: String
) = commerceScreenCall(repo, w, org, "cancelFiscal", mapOf("id" to i["id"],
    "sourceId" to r["id"], "requestId" to requestId, "reason" to pd["reason"]))

package com.velvavio.iclinicsalud

/** Issue a rectifying invoice against an invoice. */
internal suspend fun rectifyAction(
    i: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String,
    pd: Map<String, String>,
    requestId: String
) = commerceScreenCall(repo, w, org, "rectify", mapOf("id" to i["id"],
    "reason" to pd["reason"], "requestId" to requestId))

package com.velvavio.iclinicsalud

/** Register a payment against an invoice. */
internal suspend fun paymentAction(
    i: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String,
    pd: Map<String, String>,
    requestId: String
) = commerceScreenCall(repo, w, org, "payment", mapOf("id" to i["id"],
    "amount" to pd["amount"], "method" to pd["method"], "requestId" to requestId))

package com.velvavio.iclinicsalud

/** Amend a record's fiscal data, including its counterparty. */
internal suspend fun amendFiscalAction(
    i: Map<String, Any?>,
    r: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String,
    pd: Map<String, String>,
    requestId: String
) = commerceScreenCall(repo, w, org, "amendFiscal", mapOf("id" to i["id"],
    "sourceId" to r["id"], "requestId" to requestId, "reason" to pd["reason"],
    "description" to pd["description"],
    "counterparty" to mapOf("name" to pd["name"], "taxId" to pd["taxId"],
        "address" to pd["address"])))

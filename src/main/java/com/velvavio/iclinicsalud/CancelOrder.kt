/*
 * Marks an order cancelled via the orderStatus commerce call, passing its workspace and id as
 * read.
 */
package com.velvavio.iclinicsalud

internal suspend fun cancelOrder(
    o: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String
) {
    commerceScreenCall(
        repo,
        w,
        org,
        "orderStatus",
        mapOf("workspace" to o["workspace"], "id" to o["id"], "status" to "cancelled")
    )
}

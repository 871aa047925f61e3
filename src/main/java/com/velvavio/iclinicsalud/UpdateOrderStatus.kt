/*
 * Sends the order's id and the given status string, unchanged, to the orderStatus action.
 */
package com.velvavio.iclinicsalud

internal suspend fun updateOrderStatus(
    o: Map<String, Any?>,
    status: String,
    repo: Repository,
    w: String,
    org: String,
) {
    commerceScreenCall(repo, w, org, "orderStatus", mapOf("id" to o["id"], "status" to status))
}

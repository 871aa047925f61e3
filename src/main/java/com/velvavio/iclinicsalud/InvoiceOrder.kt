/*
 * Invoices an order via the invoiceOrder call, sending its workspace, id and the counterparty map
 * nested whole.
 */
package com.velvavio.iclinicsalud

internal suspend fun invoiceOrder(
    o: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String,
    counterparty: Map<String, String>
) {
    commerceScreenCall(
        repo,
        w,
        org,
        "invoiceOrder",
        mapOf("workspace" to o["workspace"], "id" to o["id"], "counterparty" to counterparty)
    )
}

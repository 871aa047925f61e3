/*
 * Sends one order to the order action, combining the shop workspace, product id, form fields and
 * requestId.
 */
package com.velvavio.iclinicsalud

internal suspend fun placeOrder(
    f: Map<String, String>,
    requestId: String,
    shop: Map<String, Any?>,
    p: Map<String, Any?>,
    repo: Repository,
    w: String,
    org: String,
) {
    // A missing or non-numeric quantity throws before any call is made.
    commerceScreenCall(
        repo, w, org, "order",
        mapOf(
            "workspace" to shop["workspace"],
            "product" to p["id"],
            "quantity" to f["quantity"]!!.toInt(),
            "pickup" to f["pickup"],
            "date" to f["date"],
            "requestId" to requestId,
        ),
    )
}

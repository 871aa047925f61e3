package com.velvavio.iclinicsalud

import android.util.Base64

/**
 * Download the invoice PDF as a file through the export callback. DEMO builds
 * the PDF locally; otherwise it is fetched through the commerce call.
 */
internal suspend fun invoicePdfExport(
    s: UiState,
    i: Map<String, Any?>,
    export: (Map<String, Any>, ByteArray) -> Unit,
    repo: Repository,
    w: String,
    org: String
) {
    // Demo mode never calls the server; otherwise the commerce reply carries the PDF as Base64 in
    // its "pdf" field.
    val bytes = if (s.demo) recordPdf("Factura " + text(i, "number"), invoiceText(i), text(i, "qrUrl"))
    else Base64.decode(text(commerceScreenCall(repo, w, org, "invoicePdf", mapOf("id" to i["id"])), "pdf"), Base64.DEFAULT)
    export(mapOf("name" to "factura.pdf", "mime" to "application/pdf"), bytes)
}

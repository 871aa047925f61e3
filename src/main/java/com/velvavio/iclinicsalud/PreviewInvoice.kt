/*
 * Previews an invoice template as a PDF: demo mode opens a hosted example URL, otherwise the
 * backend renders one and the decoded bytes go to export.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64

internal suspend fun previewInvoice(
    state: UiState,
    context: Context,
    template: String,
    design: Map<String, Any?>,
    export: (Map<String, Any?>, ByteArray) -> Unit,
    repo: Repository,
    w: String,
    org: String
) {
    if (state.demo) {
        context.startActivity(
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://clinic.example/invoice-examples/$template.pdf")
            )
        )
        return
    }
    // A blank accent is sent as "teal".
    val accent = text(design, "accent").ifBlank { "teal" }
    val rendered =
        commerceScreenCall(
            repo,
            w,
            org,
            "invoicePdf",
            mapOf(
                "preview" to true,
                "presentation" to mapOf("template" to template, "accent" to accent)
            )
        )
    // The response's pdf field holds Base64 text; the decoded bytes are exported under a fixed
    // file name and the PDF mime type.
    export(
        mapOf("name" to "vista-previa.pdf", "mime" to "application/pdf"),
        Base64.decode(text(rendered, "pdf"), Base64.DEFAULT)
    )
}

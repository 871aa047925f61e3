/*
 * Fetches the report for the current ticket through rempeCall, decodes its Base64 content and
 * passes the PDF bytes, with a file name and MIME type, to export, then sets an advisory message.
 */
package com.velvavio.iclinicsalud

import android.util.Base64
import androidx.compose.runtime.MutableState

internal suspend fun rempeReportExport(
    export: (Map<String, Any?>, ByteArray) -> Unit,
    f: FeatureState,
    ticketState: MutableState<String>,
    model: ClinicModel, s: UiState, p: Map<String, Any?>
) {
    val report = rempeCall(model, s, p, "report", mapOf("ticket" to ticketState.value))
    export(
        mapOf("name" to "hoja-tratamiento-TEST.pdf", "mime" to "application/pdf"),
        Base64.decode(report.text("content"), Base64.DEFAULT)
    )
    f.message = "La hoja puede incluir otros tratamientos del mismo centro."
}

/*
 * Asks the model to export the open search as a file, then hands the returned name, MIME type and
 * decoded bytes to the export callback.
 */
package com.velvavio.iclinicsalud

import android.util.Base64
import androidx.compose.runtime.MutableState

/**
 * Kind is "review" only when the current result's ai entry has kind "review"; any other value
 * sends "report".
 */
internal suspend fun exportReport(
    export: (Map<String, Any?>, ByteArray) -> Unit,
    current: MutableState<Map<String, Any?>>,
    style: MutableState<String>,
    reportLanguage: MutableState<String>,
    model: ClinicModel,
    uiState: UiState,
) { val r=call(model,uiState,"export",mapOf("searchId" to text(current.value,"id"),"style" to style.value,"reportLanguage" to reportLanguage.value,"kind" to if(text(obj(current.value,"ai"),"kind")!="review")"report" else "review"))
    // The content arrives as Base64 text and is decoded with the DEFAULT flags.
    export(mapOf("name" to text(r,"name"),"mime" to text(r,"mime")), Base64.decode(text(r,"content"), Base64.DEFAULT)) }

/*
 * Requests a summary export of the current search in the chosen style and hands its name, mime
 * type and decoded bytes to the export callback.
 */
package com.velvavio.iclinicsalud

import android.util.Base64
import androidx.compose.runtime.MutableState

internal suspend fun exportSummary(
    export: (Map<String, Any?>, ByteArray) -> Unit,
    current: MutableState<Map<String, Any?>>,
    style: MutableState<String>,
    model: ClinicModel,
    s: UiState,
) {
    val h = call(model, s, "export", mapOf("searchId" to text(current.value, "id"), "style" to style.value, "kind" to "summary"))
    // The content field is Base64 text, decoded with DEFAULT flags before export.
    export(mapOf("name" to text(h, "name"), "mime" to text(h, "mime")), Base64.decode(text(h, "content"), Base64.DEFAULT))
}

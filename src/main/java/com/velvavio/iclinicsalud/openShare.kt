/*
 * Reads one share with a fresh request id, then either exports a file or shows its content.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun openShare(
    repo: Repository,
    s: UiState,
    row: Map<String, Any?>,
    export: (Map<String, Any?>, ByteArray) -> Unit,
    content: MutableState<Map<String, Any?>?>
) {
    val m = sharingScreenCall(
        repo, s, "read",
        mapOf("id" to row["id"], "requestId" to newId())
    )
    // File results are decoded from meta and chunk strings into bytes for export. Any other kind
    // sets content instead.
    if (text(m, "kind") == "file") {
        export(obj(m, "meta"), decodeFile(obj(m, "meta"), strings(m, "chunks")))
    } else {
        content.value = obj(m, "content")
    }
}

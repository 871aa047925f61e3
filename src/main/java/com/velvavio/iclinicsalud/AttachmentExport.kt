package com.velvavio.iclinicsalud

import android.util.Base64

/**
 * Save an attachment's bytes to a file through the export callback. A missing
 * attachment row is treated as empty.
 */
internal suspend fun attachmentExport(
    repo: Repository,
    org: String,
    i: Map<String, Any?>,
    export: (Map<String, Any>, ByteArray) -> Unit
) {
    // A missing row becomes an empty map, so export is still attempted instead of stopping on
    // null.
    val a = repo.get("orgs/$org/attachments/${text(i, "id")}") ?: emptyMap()
    export(mapOf("name" to "justificante.pdf", "mime" to "application/pdf"),
        Base64.decode(text(a, "data"), Base64.DEFAULT))
}

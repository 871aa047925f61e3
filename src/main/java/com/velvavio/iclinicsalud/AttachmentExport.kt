package com.velvavio.iclinicsalud

import android.util.Base64

/**
 * Save an attachment's bytes to a file through the export callback. A missing
 * attachment row fails with an error.
 */
internal suspend fun attachmentExport(
    repo: Repository,
    org: String,
    i: Map<String, Any?>,
    export: (Map<String, Any>, ByteArray) -> Unit
) {
    val a = checkNotNull(repo.get("orgs/$org/attachments/${text(i, "id")}")) { "Justificante no disponible" }
    export(mapOf("name" to "justificante.pdf", "mime" to "application/pdf"),
        Base64.decode(text(a, "data"), Base64.DEFAULT))
}

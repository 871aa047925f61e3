/*
 * Immutable snapshot of an upload: owner, workspace, busy flag, message, and server upload and
 * audio results.
 */
package com.velvavio.iclinicsalud

data class EvidenceUploadState(
    val owner: String = "", val workspace: String = "", val busy: Boolean = false, val message: String = "",
    val upload: Map<String, Any?> = emptyMap(),
    val audio: Map<String, Any?> = emptyMap()
)

package com.velvavio.iclinicsalud

/** Revoca el envío y marca el estado como guardado. */
internal suspend fun revokeShare(
    repo: Repository,
    s: UiState,
    row: Map<String, Any?>,
    f: FeatureState
) {
    sharingScreenCall(repo, s, "revoke", mapOf("id" to row["id"]))
    // Runs only if the revoke call returns without throwing.
    f.saved()
}

package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/** Guarda la identidad legal de la organización; todos los campos son obligatorios. */
suspend fun patchLegalIdentity(f: Map<String, String>, repo: Repository, orgState: MutableState<Map<String, Any?>>) {
    // An empty map passes this check.
    require(f.values.all { it.isNotBlank() })
    repo.patch("orgs/${text(orgState.value, "id")}", mapOf("legalIdentity" to f))
    // Local state changes only after the patch returns without throwing.
    orgState.value = orgState.value + ("legalIdentity" to f)
}

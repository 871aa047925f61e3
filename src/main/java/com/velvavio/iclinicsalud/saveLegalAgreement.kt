/*
 * Saves the organization's legal agreement once for this version after checking its legal
 * identity, then clears dpaState and reports the save.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import java.time.Instant

suspend fun saveLegalAgreement(s: UiState, repo: Repository, f: FeatureState, orgState: MutableState<Map<String, Any?>>, dpaState: MutableState<Boolean>) {
    val identity = obj(orgState.value, "legalIdentity")
    // If any of the five fields is blank, this throws IllegalArgumentException with this message
    // and nothing is written.
    require(listOf("name", "taxId", "address", "email", "representative").all { text(identity, it).isNotBlank() }) { "Completa la identificación legal" }
    val path = "orgs/" + text(orgState.value, "id") + "/legalAgreements/2026-12-07.1"
    // Demo mode stores an ISO-8601 string instead of a server timestamp.
    if (repo.get(path) == null) repo.put(path, mapOf("org" to text(orgState.value, "id"), "uid" to repo.currentUid, "version" to "2026-12-07.1", "identity" to identity, "accepted" to true, "at" to if (s.demo) Instant.now().toString() else FieldValue.serverTimestamp()))
    dpaState.value = false
    f.saved()
}

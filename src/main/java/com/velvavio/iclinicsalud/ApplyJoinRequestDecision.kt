/*
 * Marks a join request accepted or rejected and, on acceptance, writes a professional membership
 * for the requester in the current org, then reports success through f.saved(). Live mode writes
 * through a Firestore batch, and demo mode uses repo.patch and repo.put.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.tasks.await

/** Aprueba (crea membresía profesional) o rechaza una solicitud de vinculación. */
suspend fun applyJoinRequestDecision(s: UiState, repo: Repository, r: Map<String, Any?>, accept: Boolean,
                                     f: FeatureState, orgState: MutableState<Map<String, Any?>>) {
    if (!s.demo) {
        // The batch commits the status and the membership together or not at all.
        val batch = repo.db.batch()
        batch.update(repo.db.document("joinRequests/${text(r, "id")}"), "status", if (accept) "accepted" else "rejected")
        if (accept)
            // Org "o1" and uid "u9" give members/o1_u9, so accepting the same request again
            // replaces that one document.
            batch.set(repo.db.document("members/${text(orgState.value, "id")}_${text(r, "uid")}"), mapOf(
                "org" to text(orgState.value, "id"), "uid" to text(r, "uid"), "role" to "professional",
                "active" to true, "specialties" to r["specialties"]))
        batch.commit().await()
    } else {
        repo.patch("joinRequests/${text(r, "id")}", mapOf("status" to if (accept) "accepted" else "rejected"))
        if (accept) repo.put("members/${text(orgState.value, "id")}_${text(r, "uid")}", mapOf(
            "org" to text(orgState.value, "id"), "uid" to text(r, "uid"), "role" to "professional",
            "active" to true, "specialties" to r["specialties"]))
    }
    f.saved()
}

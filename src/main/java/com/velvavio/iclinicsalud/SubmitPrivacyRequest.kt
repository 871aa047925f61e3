package com.velvavio.iclinicsalud

import com.google.firebase.firestore.FieldValue
import java.time.Instant

/** Registra una solicitud de privacidad; si el alcance es clínico, exige indicar el centro. */
suspend fun submitPrivacyRequest(f: Map<String, String>, id: String, repo: Repository, ui: UiState) {
    // Both checks throw before any write. Text must be non-blank and at most 2000 characters.
    require((f["text"] ?: "").isNotBlank() && f["text"]!!.length <= 2000)
    if (f["scope"] == "clinical") require((f["center"] ?: "").isNotBlank())
    // Keys on the right win, so caller fields cannot override uid, id or status.
    repo.put("privacyRequests/$id", f + mapOf(
        "uid" to repo.currentUid, "email" to ui.email,
        "id" to id, "status" to "received",
        "at" to if (ui.demo) Instant.now().toString() else FieldValue.serverTimestamp()))
}

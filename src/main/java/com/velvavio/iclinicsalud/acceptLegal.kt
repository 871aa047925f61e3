/*
 * Records the current user's legal acceptance once for this version, then marks it accepted on the
 * model.
 */
package com.velvavio.iclinicsalud

import com.google.firebase.firestore.FieldValue

suspend fun acceptLegal(repo: Repository, model: ClinicModel) {
    val path = "legalAcceptances/" + repo.currentUid + "/versions/2026-12-07.1"
    // An existing record is left as is, so the first acceptance time is kept.
    if (repo.get(path) == null) repo.put(path, mapOf("uid" to repo.currentUid, "version" to "2026-12-07.1", "termsAccepted" to true, "privacyRead" to true, "at" to FieldValue.serverTimestamp()))
    model.acceptedLegal()
}

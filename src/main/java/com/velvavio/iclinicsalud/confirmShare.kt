/*
 * Sends a "share" action for one patient item to a specialty of the current organization.
 */
package com.velvavio.iclinicsalud

/** Comparte el elemento elegido con la especialidad destino de la organización. */
internal suspend fun confirmShare(
    p: Map<String, Any?>,
    s: UiState,
    repo: Repository,
    form: Map<String, String>,
    requestId: String
) {
    // Throws unless the confirm field is exactly "true", so nothing is sent unconfirmed.
    require(form["confirm"] == "true") { "Confirma el documento y destinatario" }
    // The item field holds kind and id joined by '|', e.g. "doc|42" gives "doc" and "42". A
    // missing field or no '|' throws.
    val item = form["item"]!!.split('|')
    // Target is the org id, an underscore, then the slugged specialty name.
    sharingScreenCall(
        repo, s, "share",
        mapOf(
            "requestId" to requestId,
            "patient" to text(p, "id"),
            "kind" to item[0],
            "item" to item[1],
            "target" to "${text(s.org, "id")}_${slug(form["target"]!!)}",
            "targetSpecialty" to form["target"]
        )
    )
}

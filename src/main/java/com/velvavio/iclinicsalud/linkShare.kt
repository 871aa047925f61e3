package com.velvavio.iclinicsalud

/** Vincula el envío al paciente elegido en el formulario. */
internal suspend fun linkShare(
    repo: Repository,
    s: UiState,
    row: Map<String, Any?>,
    form: Map<String, String>,
    requestId: String
) {
    // Throws unless confirm is "true", so nothing is linked without confirmation.
    require(form["confirm"] == "true")
    sharingScreenCall(
        repo, s, "link",
        mapOf("id" to row["id"], "patient" to form["patient"], "requestId" to requestId)
    )
}

package com.velvavio.iclinicsalud

/**
 * Crea el envío con los documentos seleccionados y, si se marcaron, los planes.
 */
internal suspend fun submitShare(
    repo: Repository,
    s: UiState,
    p: Map<String, Any?>,
    docs: List<Map<String, Any?>>,
    form: Map<String, String>,
    requestId: String
) {
    // Throws if no organization is set. A missing recipient is sent as an empty string.
    repo.createShare(
        s.workspace,
        p,
        s.org!!,
        s.specialty,
        form["recipient"].orEmpty(),
        docs.filter { form["doc-${text(it, "id")}"] == "true" }
            .map { text(it, "id") }
            .toSet(),
        form["plans"] == "true",
        requestId
    )
}

package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

// Stores the settings without their "id" field, with the form values set as template `key` in "documentTemplates".
suspend fun saveDocumentTemplate(repo: Repository, path: String, key: String, settings: MutableState<Map<String, Any?>>, f: Map<String, String>) {
    val text = f["text"] ?: ""
    // Text over 40,000 characters throws before anything is stored, and missing text passes as
    // empty.
    require(text.length <= 40_000)
    repo.put(path, settings.value.filterKeys { it != "id" } + mapOf("documentTemplates" to obj(settings.value, "documentTemplates") + mapOf(key to f)))
}

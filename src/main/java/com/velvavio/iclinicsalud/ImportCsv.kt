package com.velvavio.iclinicsalud

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Import size limit. */
private const val MAX_IMPORT_BYTES = 3_000_000

/**
 * Throws IllegalStateException when the resolver gives no stream for the uri.
 */
internal suspend fun importCsv(
    context: Context,
    uri: Uri,
    metrics: Map<String, Any?>,
    delegate: MutableState<Map<String, Any?>>,
    infoDelegate: MutableState<String>,
    importedDelegate: MutableState<List<Map<String, Any?>>?>,
    formDelegate: MutableState<Pair<String, List<Input>>>,
    saveDelegate: MutableState<suspend (Map<String, String>, String) -> Unit>
) {
    // Bounded read: an unbounded readBytes() on a huge file would OOM.
    val text = context.contentResolver.openInputStream(uri)?.use {
        // Reads one byte past the limit, so a file over 3,000,000 bytes can be told from one
        // exactly at it. A multibyte character cut at the end decodes as U+FFFD.
        String(it.readNBytes(MAX_IMPORT_BYTES + 1), Charsets.UTF_8)
    } ?: error("Archivo no disponible")
    mapping(metrics, delegate, infoDelegate, importedDelegate, formDelegate, saveDelegate, text)
}

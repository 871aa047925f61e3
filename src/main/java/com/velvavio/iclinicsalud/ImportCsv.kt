/*
 * Reads the chosen document as UTF-8 text and passes it, with the metrics and the caller's UI
 * state holders, to mapCsvColumns. A null stream from the content resolver becomes an
 * IllegalStateException.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

/** Import size limit. */
internal const val MAX_IMPORT_BYTES = 3_000_000

internal suspend fun importCsv(
    context: Context,
    uri: Uri,
    metrics: Map<String, Any?>,
    patient: MutableState<Map<String, Any?>>,
    info: MutableState<String>,
    imported: MutableState<List<Map<String, Any?>>?>,
    columnForm: MutableState<Pair<String, List<Input>>>,
    saveColumns: MutableState<suspend (Map<String, String>, String) -> Unit>
) {
    // Bounded read: an unbounded readBytes() on a huge file would OOM.
    val text = context.contentResolver.openInputStream(uri)?.use {
        // One byte past the limit is read, so an oversized file gives more than MAX_IMPORT_BYTES
        // bytes instead of looking exactly full. A cut inside a multi-byte character decodes to a
        // replacement character.
        String(it.readNBytes(MAX_IMPORT_BYTES + 1), Charsets.UTF_8)
    } ?: error("Archivo no disponible")
    mapCsvColumns(metrics, patient, info, imported, columnForm, saveColumns, text)
}

/*
 * Inserts a confirmed dictation into a single field through the caller's callback or, when no
 * field is given, appends it as a new note to the current patient. It then closes the dialog.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant

internal suspend fun demoVoiceInsertAction(
    field: String?,
    onInsert: ((String, Map<String, Any?>) -> Unit)?,
    fields: SnapshotStateMap<String, String>,
    s: UiState,
    model: ClinicModel,
    close: () -> Unit,
    original: MutableState<String>
) {
    val dictation = mapOf(
        "source" to "demo_ai_dictation",
        "confirmed" to true,
        "confirmedAt" to Instant.now().toString(),
        "originalTranscript" to original.value
    )
    // With a field, only that field's text reaches the callback, or an empty string if the field
    // is absent, and no note is created.
    if (field != null) onInsert?.invoke(fields[field].orEmpty(), dictation)
    else {
        // A patient must be selected here, or this line throws.
        val patient = s.patient!!
        val note = mapOf(
            "id" to newId(),
            "title" to "Evolución de ${s.specialty.lowercase()}",
            "date" to today(),
            "fields" to fields.toMap(),
            "dictation" to dictation
        )
        model.patient(model.repo.savePatient(s.workspace, patient + mapOf("notes" to rows(patient, "notes") + note)))
    }
    close()
}

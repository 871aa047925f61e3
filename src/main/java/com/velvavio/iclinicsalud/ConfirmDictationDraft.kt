/*
 * Sends the draft id, revision, reviewed fields, title and date to the panel's confirm action,
 * then re-reads the patient from the repository. After that it releases the recorder and file and
 * pushes the fresh record into the model before showing a notice.
 */
package com.velvavio.iclinicsalud

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

// Confirms the draft, then reloads the patient so the history shows the saved note.
internal suspend fun confirmDictationDraft(
    reviewedFields: SnapshotStateMap<String, String>,
    model: ClinicModel,
    uiSnapshot: UiState,
    draft: MutableState<Map<String, Any?>>,
    reportTitle: MutableState<String>,
    reportDate: MutableState<String>,
    params: Map<String, String>,
    recorder: MutableState<MediaRecorder?>,
    outputFile: MutableState<File?>,
    isRecording: MutableState<Boolean>
) {
    dictationPanelCall(
        model,
        params,
        "confirm",
        mapOf(
            "draft" to draft.value["id"],
            "revision" to draft.value["revision"],
            "fields" to reviewedFields.toMap(),
            "title" to reportTitle.value,
            "date" to reportDate.value,
            "confirmed" to true
        )
    )
    // uiSnapshot.patient must be non-null; otherwise !! throws after confirm was already sent.
    val updatedPatient = model.repo.get(
        "workspaces/" + uiSnapshot.workspace + "/patients/" + uiSnapshot.patient!!.text("id")
    )
    dictationPanelCleanup(recorder, outputFile)
    isRecording.value = false
    // On a null read the model keeps its current patient, yet the notice still appears.
    if (updatedPatient != null) {
        model.patient(updatedPatient)
    }
    model.notify("Dictado confirmado y guardado en el historial")
}

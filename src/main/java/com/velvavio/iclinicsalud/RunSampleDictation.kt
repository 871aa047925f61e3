package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Starts a draft, saves a sample transcript and, for a whole note outside conversation mode, processes it.
private suspend fun runSampleDictation(
    selectedField: String?,
    uiSnapshot: UiState,
    conversation: Boolean,
    model: ClinicModel,
    params: Map<String, String>,
    roles: SnapshotStateMap<String, String>,
    reviewedFields: SnapshotStateMap<String, String>,
    draft: MutableState<Map<String, Any?>>,
    rolesReviewed: MutableState<Boolean>,
    reviewedTranscript: MutableState<String>,
    reportTitle: MutableState<String>,
    reportDate: MutableState<String>,
    reviewed: MutableState<Boolean>
) {
    // The start response must pass through receive before the save call below reads
    // draft.value["id"], so keep this order.
    val started = dictationPanelCall(model, params, "start", mapOf("requestId" to newId()))
    receive(
        roles,
        selectedField,
        reviewedFields,
        draft,
        rolesReviewed,
        reviewedTranscript,
        reportTitle,
        reportDate,
        reviewed,
        started
    )
    val transcriptSource =
        if (selectedField != null) {
            "Registro ficticio de ${uiSnapshot.specialty.lowercase()} para el campo $selectedField."
        } else {
            // The !! throws when no patient is loaded in whole-note mode. Only the first notes row
            // is used, one "key: value" per line; fields {a=1, b=2} give "a: 1\nb: 2".
            val previousNotes = uiSnapshot.patient!!.rows("notes").firstOrNull()?.obj("fields")
                ?.entries?.joinToString("\n") { "${it.key}: ${it.value}" }.orEmpty()
            // A missing notes row or empty fields fall back to the generic sample text.
            previousNotes.ifBlank { "Registro de ejemplo de ${uiSnapshot.specialty.lowercase()}." }
        }
    reviewedTranscript.value = transcriptSource
    val saved = dictationPanelCall(
        model,
        params,
        "save",
        mapOf("draft" to draft.value["id"], "text" to reviewedTranscript.value)
    )
    receive(
        roles,
        selectedField,
        reviewedFields,
        draft,
        rolesReviewed,
        reviewedTranscript,
        reportTitle,
        reportDate,
        reviewed,
        saved
    )
    // A field dictation or conversation mode stops after the save, leaving the transcript
    // unprocessed here.
    if (selectedField == null && !conversation) {
        dictationPanelProcess(
            conversation,
            roles,
            draft,
            reviewedTranscript,
            rolesReviewed,
            model,
            params,
            selectedField,
            reviewedFields,
            reportTitle,
            reportDate,
            reviewed
        )
    }
}

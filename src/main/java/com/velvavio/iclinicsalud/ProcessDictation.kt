package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Forwards every argument unchanged, reordered to match dictationPanelProcess's parameter list, so
 * processing runs with the panel's current state.
 */
private suspend fun processDictation(
    conversation: Boolean,
    roles: SnapshotStateMap<String, String>,
    draft: MutableState<Map<String, Any?>>,
    reviewedTranscript: MutableState<String>,
    rolesReviewed: MutableState<Boolean>,
    model: ClinicModel,
    params: Map<String, String>,
    selectedField: String?,
    reviewedFields: SnapshotStateMap<String, String>,
    reportTitle: MutableState<String>,
    reportDate: MutableState<String>,
    reviewed: MutableState<Boolean>
) = dictationPanelProcess(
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

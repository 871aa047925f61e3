package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Forwards every argument unchanged, reordered to match dictationPanelProcess's parameter list, so
 * processing runs with the panel's current state.
 */
private suspend fun processDictation(
    selectedInput: Boolean,
    detectedRoles: SnapshotStateMap<String, String>,
    draft: MutableState<Map<String, Any?>>,
    reviewedTranscript: MutableState<String>,
    rolesReviewed: MutableState<Boolean>,
    model: ClinicModel,
    params: Map<String, String>,
    selectedField: String?,
    reviewedFields: SnapshotStateMap<String, String>,
    reportTitle: MutableState<String>,
    reportDate: MutableState<String>,
    compliance: MutableState<Boolean>
) = dictationPanelProcess(
    selectedInput,
    detectedRoles,
    draft,
    reviewedTranscript,
    rolesReviewed,
    model,
    params,
    selectedField,
    reviewedFields,
    reportTitle,
    reportDate,
    compliance
)

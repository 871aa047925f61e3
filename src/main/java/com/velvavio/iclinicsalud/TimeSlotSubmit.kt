/*
 * Validates a time slot form in two stages, then saves it. The availability check runs first, then
 * the warnings check, and only then the save. Once an agenda submission is marked submitted, both
 * checks are skipped on later calls.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** Checks that the chosen slot is still free, shows any scheduling warning, otherwise saves and closes. */
internal suspend fun submitTimeSlot(
    agendaSubmission: Boolean,
    availability: (suspend (Map<String, String>) -> List<String>)?,
    values: SnapshotStateMap<String, String>,
    warnings: (suspend (Map<String, String>) -> String)?,
    save: suspend (Map<String, String>, String) -> Unit,
    request: String,
    feature: FeatureState,
    close: () -> Unit,
    submitted: MutableState<Boolean>,
    customTime: MutableState<Boolean>,
    scheduleWarning: MutableState<String>
) {
    // For example, if values["time"] is "10:00" and availability returns a list without it, the
    // call throws before warnings or save run.
    if (!(agendaSubmission && submitted.value) && availability != null && !customTime.value) {
        val available = availability(values.toMap())
        if (values["time"] !in available) {
            throw IllegalArgumentException("Ese hueco ya no está disponible. Cambia la fecha o duración para actualizar.")
        }
    }
    val warning = if (agendaSubmission && submitted.value) "" else warnings?.invoke(values.toMap()).orEmpty()
    if (warning.isNotBlank()) {
        scheduleWarning.value = warning
        // Returning here leaves submitted false, so the warning is shown and nothing is saved.
        return
    }
    // submitted is set before save, so for an agenda submission a retry after a failed save skips
    // both checks.
    submitted.value = true
    save(values.toMap(), request)
    feature.saved()
    close()
}

/*
 * Adds or replaces one date's time ranges in the exceptions map, then writes the settings back
 * without the id key; blank start and end store an empty list.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import java.time.LocalDate

internal suspend fun saveDateException(values: Map<String, String>, settingsPath: String, repository: Repository, settings: MutableState<Map<String, Any?>>) {
    // Validates the date format only
    LocalDate.parse(values["date"])
    val start = values["start"].orEmpty()
    val end = values["end"].orEmpty()
    val ranges = if (start.isBlank() && end.isBlank()) {
        emptyList()
    } else {
        // The check is strict, so equal start and end times are rejected.
        require(minutes(start) < minutes(end))
        listOf(mapOf("start" to start, "end" to end))
    }
    val current = settings.value
    val exceptions = current.obj("exceptions")
    // Saving a date that already exists replaces its old ranges, because the right-hand map wins
    // in plus.
    val payload = current.filterKeys { key -> key != "id" } + mapOf("exceptions" to (exceptions + mapOf(values["date"]!! to ranges)))
    repository.put(settingsPath, payload)
}

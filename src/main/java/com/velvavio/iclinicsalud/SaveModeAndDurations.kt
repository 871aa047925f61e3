/*
 * Builds an agenda from the mode and a comma-separated durations list, passes it to
 * agendaDurations, then writes it into the settings without the id key.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun saveModeAndDurations(values: Map<String, String>, settingsPath: String, repository: Repository, settings: MutableState<Map<String, Any?>>) {
    // An empty item, such as the middle one in "15, ,30", throws NumberFormatException.
    val durations = values["durations"].orEmpty().split(",").map { it.trim().toInt() }
    val agenda = mapOf("mode" to values["mode"], "durations" to durations)
    agendaDurations(mapOf("agenda" to agenda))
    val current = settings.value
    val payload = current.filterKeys { it != "id" } + mapOf("agenda" to agenda)
    repository.put(settingsPath, payload)
}

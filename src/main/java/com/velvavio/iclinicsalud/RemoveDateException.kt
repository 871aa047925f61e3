/*
 * Deletes one date from the settings' exceptions map, writes the whole settings back through the
 * repository without the id key, then marks the feature as saved.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun removeDateException(
    repository: Repository,
    settingsPath: String,
    feature: FeatureState,
    settings: MutableState<Map<String, Any?>>,
    date: String,
) {
    val current = settings.value
    val payload = current.filterKeys { key -> key != "id" }
    val currentExceptions = current.obj("exceptions")
    val exceptions = currentExceptions.filterKeys { key -> key != date }
    repository.put(settingsPath, payload + mapOf("exceptions" to exceptions))
    feature.saved()
}

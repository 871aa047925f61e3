package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

// Stores the settings without their "id" field, with "appReminders" replaced by the form values.
suspend fun saveAppReminders(repo: Repository, path: String, settings: MutableState<Map<String, Any?>>, f: Map<String, String>) {
    // A missing or non-numeric "hours" throws before put; "enabled" is true only for exactly
    // "true".
    repo.put(path, settings.value.filterKeys { it != "id" } + mapOf(
        "appReminders" to mapOf("enabled" to (f["enabled"] == "true"), "hours" to f["hours"]!!.toInt())
    ))
}

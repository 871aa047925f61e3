/*
 * Checks the logo, then writes the form merged with the new values to path.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun saveSettingsScreen(
    r: Repository,
    path: String,
    form: MutableState<Map<String, Any?>>,
    values: Map<String, String>,
) {
    require(values["logo"]?.isNotBlank() != true || values["logo"].toString().startsWith("https://")) { "Utiliza una URL HTTPS" }
    // Drops id, and values override form keys with the same name.
    r.put(
        path,
        form.value.filterKeys { key ->
            key != "id"
        } + values,
    )
}

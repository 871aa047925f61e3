/*
 * Persists mode, email and name through the save action, then closes; close runs only if the call
 * returns without throwing.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun saveEmailSettings(
    call: suspend (action: String, extra: Map<String, String>) -> Map<String, Any?>,
    mode: MutableState<String>,
    email: MutableState<String>,
    name: MutableState<String>,
    close: () -> Unit,
) {
    call(
        "save",
        mapOf("mode" to mode.value, "email" to email.value, "name" to name.value),
    )
    close()
}

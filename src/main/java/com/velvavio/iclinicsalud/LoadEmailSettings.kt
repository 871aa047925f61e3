package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

// Blank stored values keep the current mode and fall back to the default name.
suspend fun loadEmailSettings(
    call: suspend (action: String, extra: Map<String, String>) -> Map<String, Any?>,
    mode: MutableState<String>,
    email: MutableState<String>,
    name: MutableState<String>,
    status: MutableState<String>,
) {
    val res = call("get", emptyMap())
    val settings = obj(res, "settings")
    mode.value = text(settings, "mode").ifBlank { mode.value }
    // Email and status take the stored value as is, so a blank one clears the field.
    email.value = text(settings, "email")
    name.value = text(settings, "name").ifBlank { text(res, "defaultName") }
    status.value = text(settings, "status")
}

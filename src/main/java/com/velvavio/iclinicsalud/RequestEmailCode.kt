/*
 * Saves the current mode, email and name, then requests a code and reports it in status.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun requestEmailCode(
    s: UiState,
    call: suspend (action: String, extra: Map<String, String>) -> Map<String, Any?>,
    mode: MutableState<String>,
    email: MutableState<String>,
    name: MutableState<String>,
    status: MutableState<String>,
) {
    call(
        "save",
        mapOf("mode" to mode.value, "email" to email.value, "name" to name.value),
    )
    call("request", emptyMap())
    // The demo message names the fixed code that confirmEmailCode accepts in demo mode.
    status.value = if (s.demo) "Demo: introduce 123456 para probar la verificación" else "Código enviado"
}

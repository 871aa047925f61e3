/*
 * Sends the entered code and email to the confirm action, then sets the verified status.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun confirmEmailCode(
    s: UiState,
    call: suspend (action: String, extra: Map<String, String>) -> Map<String, Any?>,
    code: MutableState<String>,
    email: MutableState<String>,
    status: MutableState<String>,
) {
    // Demo mode rejects any other code by throwing before the call is made.
    require(!s.demo || code.value == "123456") { "Código de demo: 123456" }
    call("confirm", mapOf("code" to code.value, "email" to email.value))
    status.value = "Correo verificado"
}

/*
 * Fetches the "status" result, or uses a fixed demo map when s.demo is set, then copies the
 * availability flags and identity fields into the caller's Compose state holders. The finally
 * block sets checked to true whether or not the call throws.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun loadStatus(
    s: UiState,
    model: ClinicModel,
    p: Map<String, Any?>,
    available: MutableState<Boolean>,
    reportAvailable: MutableState<Boolean>,
    name: MutableState<String>,
    surname1: MutableState<String>,
    surname2: MutableState<String>,
    gender: MutableState<String>,
    documentType: MutableState<String>,
    checked: MutableState<Boolean>
) {
    try {
        val data = if (s.demo) mapOf(
            "available" to false
        ) else rempeCall(model, s, p, "status")
        // Comparing with true makes a missing, null or non-Boolean value count as false.
        available.value = data["available"] == true
        reportAvailable.value = data["reportAvailable"] == true
        val identity = data.obj("identity")
        name.value = identity.text("name")
        surname1.value = identity.text("surname1")
        surname2.value = identity.text("surname2")
        gender.value = identity.text("gender")
        // A blank document type falls back to "DNI".
        documentType.value = identity.text("documentType").ifBlank { "DNI" }
    } finally {
        checked.value = true
    }
}

package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/** Configura la recepción de correo de la clínica: activación y lista de destinatarios. */
suspend fun configureClinicReception(f: Map<String, String>, repo: Repository, orgState: MutableState<Map<String, Any?>>) {
    val emails = (f["emails"] ?: "").split(Regex("[\\s,;]+")).filter { it.isNotBlank() }
    repo.call("clinicReception", mapOf("action" to "configure",
        "org" to text(orgState.value, "id"), "enabled" to (f["enabled"] == "true"), "emails" to emails))
}

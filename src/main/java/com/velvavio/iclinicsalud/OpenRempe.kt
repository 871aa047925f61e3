/*
 * Sends an "open" request with the episode and the entered identity, and checks that the returned
 * URL uses https. It then stores the url, ticket and expiry in state and saves the ticket and
 * expiry to SharedPreferences. It also starts polling, clears rows and sets a user message. If the
 * call or the check throws, no state is written.
 */
package com.velvavio.iclinicsalud

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.net.URI

private suspend fun openRempe(
    prefs: SharedPreferences,
    key: String,
    f: FeatureState,
    episode: MutableState<String>,
    name: MutableState<String>,
    surname1: MutableState<String>,
    surname2: MutableState<String>,
    gender: MutableState<String>,
    documentType: MutableState<String>,
    confirmed: MutableState<Boolean>,
    model: ClinicModel,
    s: UiState,
    p: Map<String, Any?>,
    url: MutableState<String>,
    ticket: MutableState<String>,
    expires: MutableState<Long>,
    polling: MutableState<Boolean>,
    report: MutableState<Boolean>,
    rows: MutableState<List<Map<String, Any?>>>
) {
    val data = rempeCall(
        model,
        s,
        p,
        "open",
        mapOf(
            "episode" to episode.value,
            "identity" to mapOf(
                "name" to name.value,
                "surname1" to surname1.value,
                "surname2" to surname2.value,
                "gender" to gender.value,
                "documentType" to documentType.value,
                "confirmed" to confirmed.value
            )
        )
    )
    // Parsing throws on malformed text, and a relative link has a null scheme, so both fail before
    // any state changes.
    require(URI(data.text("url")).scheme == "https") { "Dirección no válida" }
    url.value = data.text("url")
    ticket.value = data.text("ticket")
    // Without a numeric expiresAt, the expiry is now plus 29 minutes; for example, 1_000_000 ms
    // becomes 2_740_000 ms.
    expires.value = (data["expiresAt"] as? Number)?.toLong() ?: (System.currentTimeMillis() + 29 * 60_000L)
    polling.value = true
    // The expiry is stored under key plus ":expires", and apply() writes it asynchronously.
    prefs.edit().putString(key, ticket.value).putLong("$key:expires", expires.value).apply()
    report.value = data["reportAvailable"] == true
    rows.value = emptyList()
    f.message = "Abre REMPe ahora. Acceso temporal; por defecto caduca a los 5 minutos."
}

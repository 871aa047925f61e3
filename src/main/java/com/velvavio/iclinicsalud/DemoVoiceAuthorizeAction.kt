/*
 * Exchanges the trimmed email for a demo voice session, saves the session and email in
 * preferences, then refreshes the authorization status and remaining count.
 */
package com.velvavio.iclinicsalud

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun demoVoiceAuthorizeAction(prefs: SharedPreferences, email: MutableState<String>, model: ClinicModel, token: MutableState<String>, authorized: MutableState<Boolean>, remaining: MutableIntState) {
    val payload = mapOf("email" to email.value.trim())
    val data = callDemoVoice(model, token, "authorize", payload)
    token.value = text(data, "session")
    prefs.edit()
        .putString("session", token.value)
        .putString("email", email.value.trim())
        .apply()
    // This runs after the token is replaced, so the refresh uses the new session.
    refreshDemoVoiceStatus(authorized, token, model, remaining)
}

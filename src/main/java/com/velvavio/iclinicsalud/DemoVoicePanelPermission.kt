/*
 * Refreshes the demo voice authorization and, if it still holds, starts a new recorder. The
 * recorder is published into the Compose states only after start succeeds. On any failure it is
 * cancelled and the error rethrown.
 */
package com.velvavio.iclinicsalud

suspend fun demoVoicePanelPermission(
    maxSeconds: Int,
    authorized: androidx.compose.runtime.MutableState<Boolean>,
    token: androidx.compose.runtime.MutableState<String>,
    model: ClinicModel,
    remaining: androidx.compose.runtime.MutableIntState,
    recorder: androidx.compose.runtime.MutableState<DemoVoiceRecorder?>,
    seconds: androidx.compose.runtime.MutableIntState,
    paused: androidx.compose.runtime.MutableState<Boolean>
) {
    refreshDemoVoiceStatus(authorized, token, model, remaining)
    // If the refresh left authorized false, this throws IllegalStateException before any
    // microphone is opened.
    check(authorized.value) { "No quedan pruebas o la autorización ha caducado." }
    val newRecorder = DemoVoiceRecorder(maxSeconds)
    try {
        newRecorder.start()
        recorder.value = newRecorder
        seconds.intValue = 0
        paused.value = false
    } catch (error: Exception) {
        newRecorder.cancel()
        throw error
    }
}

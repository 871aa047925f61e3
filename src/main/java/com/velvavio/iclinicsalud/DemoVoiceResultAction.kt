/*
 * Asks the server for a dictation request's result and then either resubmits the kept audio or
 * passes the response to the receive step.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

private suspend fun demoVoiceResultAction(request: MutableState<String>, audio: MutableState<ByteArray?>, model: ClinicModel, token: MutableState<String>, s: UiState, field: String?, fields: SnapshotStateMap<String, String>, labels: List<String>, f: FeatureState, original: MutableState<String>, remaining: MutableIntState, reviewed: MutableState<Boolean>) {
    // Any other status goes to the receive step, including an error that was not refunded or an
    // error with no kept audio.
    val data = callDemoVoice(model, token, "result", mapOf("requestId" to request.value))
    // Resubmit the kept audio when a failed request was refunded or the server has no record of it
    if (text(data, "status") == "error" && obj(data, "error")["refunded"] == true && audio.value != null) {
        // A refunded request gets a new id before it is resubmitted, while a missing request keeps
        // its existing id.
        request.value = newId()
        demoVoiceSubmitAction(s, field, request, audio, model, token, fields, labels, f, original, remaining, reviewed)
    } else if (text(data, "status") == "missing" && audio.value != null) demoVoiceSubmitAction(s, field, request, audio, model, token, fields, labels, f, original, remaining, reviewed)
    else demoVoiceReceiveAction(fields, labels, f, original, remaining, audio, reviewed, request, data)
}

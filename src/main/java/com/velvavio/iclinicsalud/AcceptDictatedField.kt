/*
 * Sends the reviewed text to the dictation panel's acceptField action and passes it, with the
 * returned summary and both transcripts, to the caller. It then releases the recorder and output
 * file and clears the recording flag.
 */
package com.velvavio.iclinicsalud

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import java.io.File

// Accepts the reviewed text for a single field and hands it to the caller with its provenance.
private suspend fun acceptDictatedField(
    onInsert: ((String, Map<String, Any?>) -> Unit)?,
    draft: MutableState<Map<String, Any?>>,
    reviewedTranscript: MutableState<String>,
    model: ClinicModel,
    params: Map<String, String>,
    recorder: MutableState<MediaRecorder?>,
    outputFile: MutableState<File?>,
    isRecording: MutableState<Boolean>
) {
    val summary = dictationPanelCall(
        model,
        params,
        "acceptField",
        mapOf("draft" to draft.value["id"], "reviewedText" to reviewedTranscript.value)
    )
    // The added map's keys replace same-named keys from the summary, so the caller gets the local
    // texts. With a null onInsert nothing is delivered, but cleanup still runs.
    onInsert?.invoke(
        reviewedTranscript.value,
        summary + mapOf(
            "originalTranscript" to draft.value.text("originalTranscript"),
            "reviewedText" to reviewedTranscript.value
        )
    )
    dictationPanelCleanup(recorder, outputFile)
    isRecording.value = false
}

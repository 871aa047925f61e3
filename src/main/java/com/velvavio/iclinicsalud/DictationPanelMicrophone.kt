/*
 * Starts a dictation by calling the "start" action through call, passing the reply and the shared
 * state holders to receive, then reading the resulting draft. Only if that draft has a blank
 * originalTranscript and a status other than "confirmed" does it create a cache .m4a file and
 * start a MediaRecorder. The recorder and file go into the recorder and audio holders, and the
 * seconds and paused holders are reset. Setup failures call cleanup on both holders and rethrow.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import android.media.MediaRecorder
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

// Opens a dictation session on the server and, unless an existing draft was recovered, starts recording audio.
internal suspend fun startDictation(
    s: UiState,
    conversation: Boolean,
    context: Context,
    error: MutableState<String>,
    participants: MutableState<Boolean>,
    model: ClinicModel,
    args: Map<String, String>,
    roles: SnapshotStateMap<String, String>,
    field: String,
    fields: SnapshotStateMap<String, String>,
    draft: MutableState<Map<String, Any?>>,
    rolesReviewed: MutableState<Boolean>,
    text: MutableState<String>,
    title: MutableState<String>,
    date: MutableState<String>,
    reviewed: MutableState<Boolean>,
    audio: MutableState<File?>,
    recorder: MutableState<MediaRecorder?>,
    seconds: MutableIntState,
    paused: MutableState<Boolean>
) {
    // Demo mode returns before any server call, so nothing is sent or recorded.
    if (s.demo) {
        error.value = "La demo local no consume IA. Accede con una cuenta autorizada para probar el servicio real."
        return
    }
    val start = call(model, args, "start", mapOf(
        "requestId" to newId(),
        "mode" to if (conversation) "clinical_conversation" else "professional_dictation",
        "participantsInformed" to participants.value
    ))
    receive(roles, field, fields, draft, rolesReviewed, text, title, date, reviewed, start)
    // This reads draft.value after receive runs, so it relies on receive having stored the
    // server's draft first.
    if (text(draft.value, "originalTranscript").isNotBlank() || text(
            draft.value, "status"
        ) == "confirmed") {
        error.value = "Se ha recuperado un dictado existente. Revísalo antes de iniciar otro."
        return
    }
    // The file is created outside the try, so if createTempFile throws, cleanup is not called.
    val output = File.createTempFile("dictation-", ".m4a", context.cacheDir)
    audio.value = output
    try {
        EvidencePlayback.clear()
        val nextRecorder = MediaRecorder()
        // The recorder is published before configuration so that the catch block's cleanup can
        // reach it if any setter fails.
        recorder.value = nextRecorder
        // MediaRecorder needs this order (source, format, encoder, output file, prepare, start),
        // or it throws IllegalStateException.
        nextRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        nextRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        nextRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        nextRecorder.setAudioSamplingRate(44_100)
        nextRecorder.setAudioEncodingBitRate(64_000)
        nextRecorder.setOutputFile(output.absolutePath)
        nextRecorder.prepare()
        nextRecorder.start()
        seconds.intValue = 0
        paused.value = false
    } catch (e: Exception) {
        cleanup(recorder, audio)
        throw e
    }
}

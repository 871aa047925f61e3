/*
 * Discards a dictation draft by asking the server to discard it when a draft map is present, then
 * runs cleanup and clears openedState and discardState.
 */
package com.velvavio.iclinicsalud

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import java.io.File

private suspend fun discardDictationDraft(
  draftState: MutableState<Map<String, Any?>>,
  model: ClinicModel,
  args: Map<String, String>,
  recorderState: MutableState<MediaRecorder?>,
  audioState: MutableState<File?>,
  openedState: MutableState<Boolean>,
  discardState: MutableState<Boolean>
) {
  // An empty draft map has no id to send, so the discard call is skipped.
  if (draftState.value.isNotEmpty()) {
    call(model, args, "discard", mapOf("draft" to draftState.value["id"]))
  }
  cleanup(recorderState, audioState)
  openedState.value = false
  discardState.value = false
}

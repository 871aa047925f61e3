/*
 * Refreshes a dictation session by fetching it with a get call and passing the result to receive
 * along with all the editor states. If a full refresh (field null) finds the draft already
 * confirmed, it runs cleanup, closes the view and notifies the user.
 */
package com.velvavio.iclinicsalud

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

private suspend fun reviewDictationSession(
  field: String?,
  model: ClinicModel,
  args: Map<String, String>,
  roles: SnapshotStateMap<String, String>,
  fields: SnapshotStateMap<String, String>,
  draftState: MutableState<Map<String, Any?>>,
  rolesReviewedState: MutableState<Boolean>,
  textState: MutableState<String>,
  titleState: MutableState<String>,
  dateState: MutableState<String>,
  reviewedState: MutableState<Boolean>,
  recorderState: MutableState<MediaRecorder?>,
  audioState: MutableState<File?>,
  openedState: MutableState<Boolean>
) {
  // The get call runs first as an argument, so receive gets the fresh response before the checks
  // below read draftState.
  receive(
    roles,
    field,
    fields,
    draftState,
    rolesReviewedState,
    textState,
    titleState,
    dateState,
    reviewedState,
    call(model, args, "get")
  )
  // A refresh of a single field never closes the view, even for a confirmed draft.
  if (field == null && text(draftState.value, "status") == "confirmed") {
    cleanup(recorderState, audioState)
    openedState.value = false
    model.notify("El dictado ya consta como confirmado. Actualiza la ficha para consultar la sesión.")
  }
  // Once a transcript exists, the local recording is no longer needed
  if (text(draftState.value, "originalTranscript").isNotBlank()) {
    audioState.value?.delete()
    // Cleared so later reads see no recording; delete on a missing file just returns false.
    audioState.value = null
  }
}

/*
 * Saves the edited draft unless its status is confirmed, then runs cleanup and clears openedState
 * in either case.
 */
package com.velvavio.iclinicsalud

import android.media.MediaRecorder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.io.File

private suspend fun saveUnconfirmedDraft(
  fields: SnapshotStateMap<String, String>,
  conversation: Boolean,
  roles: SnapshotStateMap<String, String>,
  draftState: MutableState<Map<String, Any?>>,
  textState: MutableState<String>,
  titleState: MutableState<String>,
  dateState: MutableState<String>,
  model: ClinicModel,
  args: Map<String, String>,
  recorderState: MutableState<MediaRecorder?>,
  audioState: MutableState<File?>,
  openedState: MutableState<Boolean>
) {
  // A confirmed draft is not saved again, but the view is still closed below.
  if (text(draftState.value, "status") != "confirmed") {
    // The current revision goes back with the edits, and roles join the payload only in
    // conversation mode.
    val payload =
      mapOf(
        "draft" to draftState.value["id"],
        "revision" to draftState.value["revision"],
        "text" to textState.value,
        "savedFields" to fields.toMap(),
        "title" to titleState.value,
        "date" to dateState.value
      ) + if (conversation) mapOf("roles" to roles.toMap()) else emptyMap()
    call(model, args, "save", payload)
  }
  cleanup(recorderState, audioState)
  openedState.value = false
}

/*
 * Compose disposable result for dictation that, when the effect leaves composition, detaches the
 * lifecycle observer and then runs cleanup on the recorder and audio states.
 */
package com.velvavio.iclinicsalud

import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.io.File

private class DictationDisposableEffect(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
  private val recorderState: MutableState<MediaRecorder?>,
  private val audioState: MutableState<File?>
) : DisposableEffectResult {
  override fun dispose() {
    // Removing the observer first means no lifecycle events reach it during teardown.
    lifecycle.removeObserver(observer)
    cleanup(recorderState, audioState)
  }
}

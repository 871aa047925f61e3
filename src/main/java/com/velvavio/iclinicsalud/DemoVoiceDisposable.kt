package com.velvavio.iclinicsalud

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Runs when the effect leaves composition: it stops lifecycle callbacks and cancels any active
 * recording.
 */
private class DemoVoiceDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver, private val recorderState: MutableState<DemoVoiceRecorder?>, private val audioState: MutableState<ByteArray?>) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        recorderState.value?.cancel()
        // Zero the recorded audio so it does not linger in memory
        // The array is zeroed in place, so every holder of this reference sees zeros.
        audioState.value?.fill(0)
    }
}

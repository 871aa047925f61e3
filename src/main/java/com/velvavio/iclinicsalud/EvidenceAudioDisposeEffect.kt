/*
 * Clears EvidencePlayback.completed when the Compose effect returning this result is disposed.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.DisposableEffectResult

internal class EvidenceAudioDisposeEffect : DisposableEffectResult {
    override fun dispose() {
        EvidencePlayback.completed = null
    }
}

/*
 * On dispose, a preparation still under way bumps sequence and clears EvidencePlayback; preparing
 * is reset to false in either case.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PreparingDisposable(
    private val preparing: MutableState<Boolean>, private val sequence: MutableIntState
) : DisposableEffectResult {
    override fun dispose() {
        if (preparing.value) {
            sequence.intValue++
            EvidencePlayback.clear()
        }
        preparing.value = false
    }
}

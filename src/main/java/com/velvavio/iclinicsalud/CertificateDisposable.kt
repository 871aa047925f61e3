package com.velvavio.iclinicsalud

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class CertificateDisposable(
    private val certDelegate: MutableState<ByteArray?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Zeroes the array in place but leaves the state holding it.
        certDelegate.value?.fill(0)
    }
}

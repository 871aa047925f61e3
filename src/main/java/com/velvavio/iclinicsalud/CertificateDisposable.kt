/*
 * Compose effect cleanup that overwrites the held certificate bytes with zeros, skipping a null
 * value.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class CertificateDisposable(
    private val certificate: MutableState<ByteArray?>,
) : DisposableEffectResult {
    override fun dispose() {
        certificate.value?.fill(0)
    }
}

/*
 * A disposable effect result whose dispose does nothing when the effect leaves composition.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeResult: DisposableEffectResult {
    override fun dispose() {}
}

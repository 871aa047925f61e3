/*
 * Forwards the call to loadAudio unchanged, with the same preparing flag, sequence counter and
 * state holders in the same order.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun prepareAndLoadAudio(
    preparing: MutableState<Boolean>, sequence: MutableIntState, current: MutableState<Map<String, Any?>>,
    model: ClinicModel, uiState: UiState, audio: MutableState<Map<String, Any?>>
) { loadAudio(preparing, sequence, current, model, uiState, audio) }

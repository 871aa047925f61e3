/*
 * Passes every argument to prepareChapters in the order it was received, so callers can reach it
 * under this name.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun prepareAudioChapters(
    model: ClinicModel, feature: FeatureState, sequence: MutableIntState, current: MutableState<Map<String, Any?>>,
    audio: MutableState<Map<String, Any?>>, preparing: MutableState<Boolean>, uiState: UiState,
    audioChapters: MutableState<List<Map<String, Any?>>>
) { prepareChapters(model, feature, sequence, current, audio, preparing, uiState, audioChapters) }

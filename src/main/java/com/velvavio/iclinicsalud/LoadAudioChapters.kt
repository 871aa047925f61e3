/*
 * Fetches the chapter plan for the open search and stores its chapter rows so the user can pick
 * one.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun loadAudioChapters(
    feature: FeatureState, current: MutableState<Map<String, Any?>>, model: ClinicModel,
    uiState: UiState, audioChapters: MutableState<List<Map<String, Any?>>>
) { val r=call(model,uiState,"audioPlan",mapOf("searchId" to text(current.value,"id")))
    audioChapters.value=rows(r,"chapters")
    // The message tells the user to pick a chapter, which is generated when requested.
    feature.message="Selecciona un capítulo. Se genera al solicitarlo y conserva las limitaciones." }

/*
 * Shares a study by its id, sending whatever shareConsent currently holds, then sets a
 * confirmation message.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun shareStudy(document: Map<String, Any?>, feature: FeatureState, shareConsent: MutableState<Boolean>, model: ClinicModel, state: UiState) { call(model, state, "shareStudy", mapOf("searchId" to text(document, "id"), "consent" to shareConsent.value)); feature.message = "Estudio compartido con esta especialidad." }

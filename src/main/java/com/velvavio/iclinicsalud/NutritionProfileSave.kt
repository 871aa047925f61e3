/*
 * Persists the profile values as one map under nutritionProfile, not as a row appended to a list.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun saveNutritionProfile(
    repo: Repository,
    uiState: UiState,
    model: ClinicModel,
    patient: MutableState<Map<String, Any?>>,
    values: Map<String, String>
) = persist(repo, uiState, model, patient, mapOf("nutritionProfile" to values))

package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

/**
 * "id" is added last, so it overrides any "id" in values; the entry is appended.
 */
internal suspend fun saveNutritionJournal(
    delegate: MutableState<Map<String, Any?>>,
    repo: Repository,
    uiState: UiState,
    model: ClinicModel,
    values: Map<String, String>,
    s: String
) = persist(
    repo, uiState, model, delegate, mapOf(
        "nutritionJournal" to (rows(delegate.value, "nutritionJournal") + (values + mapOf("id" to s)))
    )
)

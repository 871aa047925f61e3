/*
 * Persists the form values, with id set from s, as a new row after the patient's nutritionJournal
 * rows.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun saveNutritionJournal(
    patient: MutableState<Map<String, Any?>>,
    repo: Repository,
    uiState: UiState,
    model: ClinicModel,
    values: Map<String, String>,
    s: String
) = persist(
    repo, uiState, model, patient, mapOf(
        "nutritionJournal" to (rows(patient.value, "nutritionJournal") + (values + mapOf("id" to s)))
    )
)

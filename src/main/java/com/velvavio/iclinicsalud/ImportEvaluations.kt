/*
 * Appends the imported rows after the patient's bodyComposition rows, persists them, then clears
 * the pending import.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun importEvaluations(
    items: List<Map<String, Any?>>,
    f: FeatureState,
    patient: MutableState<Map<String, Any?>>,
    repo: Repository,
    uiState: UiState,
    model: ClinicModel,
    imported: MutableState<List<Map<String, Any?>>?>
) {
    persist(
        repo, uiState, model, patient, mapOf(
            "bodyComposition" to (rows(patient.value, "bodyComposition") + items)
        )
    )
    // This runs only after persist returns. If persist throws, the import stays pending and no
    // message is shown.
    imported.value = null
    f.saved("Evaluaciones importadas")
}

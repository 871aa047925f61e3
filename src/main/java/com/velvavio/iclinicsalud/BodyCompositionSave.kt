/*
 * Builds one validated body-composition row from the metrics and the brand, model, date and time
 * form values, with conditions added, then persists it after the patient's existing
 * bodyComposition rows.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun saveBodyComposition(
    metrics: Map<String, Any?>,
    patient: MutableState<Map<String, Any?>>,
    repo: Repository,
    uiState: UiState,
    model: ClinicModel,
    s: String,
    map: Map<String, String>
) {
    // These four keys must be present, because each `!!` throws a NullPointerException when a key
    // is missing.
    val brand = map["brand"]!!
    val deviceModel = map["model"]!!
    val date = map["date"]!!
    val time = map["time"]!!
    val v = validated(metrics, map, brand, deviceModel, date, time) +
            mapOf("conditions" to map["conditions"])
    persist(
        repo, uiState, model, patient, mapOf(
            "bodyComposition" to (rows(patient.value, "bodyComposition") + v)
        )
    )
}

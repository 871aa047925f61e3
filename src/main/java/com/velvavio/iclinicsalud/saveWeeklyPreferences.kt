/*
 * Sends the weekly toggle, topics and consent flag to the "weeklySet" action. receiveWeekly then
 * applies the reply to the weekly state and to the enabled and topics fields, and a confirmation
 * message is set.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun saveWeeklyPreferences(
    feature: FeatureState,
    weeklyEnabled: MutableState<Boolean>,
    weeklyTopics: MutableState<String>,
    weeklyConsent: MutableState<Boolean>,
    model: ClinicModel,
    uiState: UiState,
    weekly: MutableState<Map<String, Any?>>
) {
    val result = callEvidence(
        model, uiState, "weeklySet", mapOf(
            "enabled" to weeklyEnabled.value,
            "topics" to weeklyTopics.value,
            "consent" to weeklyConsent.value
        )
    )
    receiveWeekly(weekly, weeklyEnabled, weeklyTopics, result)
    feature.message = "Preferencias guardadas. Los temas se aplican al siguiente resumen pendiente."
}

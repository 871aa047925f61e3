/*
 * Calls weeklyPrepare and passes the response to receiveWeekly with the weekly state holders. It
 * then sets f.message to weekly's error text, or to a status notice when that text is blank.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal class WeeklyPrepareAction(
    private val f: FeatureState, private val model: ClinicModel, private val s: UiState,
    private val weekly: MutableState<Map<String, Any?>>, private val weeklyEnabled: MutableState<Boolean>,
    private val weeklyTopics: MutableState<String>
) : suspend () -> Unit {
    override suspend fun invoke() {
        receiveWeekly(weekly, weeklyEnabled, weeklyTopics, call(model, s, "weeklyPrepare"))
        f.message = weekly.value.text("error").ifBlank { "Estado actualizado. Abre el resumen cuando esté preparado." }
    }
}

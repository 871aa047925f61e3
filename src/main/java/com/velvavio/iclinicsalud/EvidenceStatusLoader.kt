/*
 * Loads the status flags and AI limit, and fetches the weekly settings only when the status is
 * active. Exceptions are not caught and reach the caller.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun evidenceStatusLoader(model: ClinicModel, s: UiState, active: MutableState<Boolean>, backgroundJobs: MutableState<Boolean>, max: MutableIntState, weekly: MutableState<Map<String, Any?>>, weeklyEnabled: MutableState<Boolean>, weeklyTopics: MutableState<String>, checked: MutableState<Boolean>) {
    try {
        val map = call(model, s, "status")
        active.value = map["active"] == true
        backgroundJobs.value = map["backgroundJobs"] == true
        val limits = obj(map, "limits")
        // Any aiMax of 0 or below becomes 1, so max is never below one.
        max.intValue = number(limits, "aiMax").toInt().coerceAtLeast(1)
        // An inactive status skips the weekly fetch, yet finally still marks checked.
        if (!active.value) return
        val weeklyMap = call(model, s, "weeklyGet")
        receiveWeekly(weekly, weeklyEnabled, weeklyTopics, weeklyMap)
    } finally {
        // Marked as checked whether the status load succeeded, returned early or failed
        checked.value = true
    }
}

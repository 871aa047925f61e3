package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun loadCalendarScreen(
    repo: Repository,
    s: UiState,
    rows: MutableState<List<Map<String, Any?>>>,
    names: MutableState<Map<String, String>>,
    bonus: MutableState<Map<String, Any?>>,
    config: MutableState<Map<String, Any?>>,
    date: MutableState<String>,
    calendar: MutableState<List<Map<String, Any?>>>,
    freeSlots: MutableState<List<Map<String, Any?>>>
) {
    // Sorted by date text then time text, so this is chronological only while both use
    // fixed-width, zero-padded formats.
    rows.value = repo.list("workspaces/${s.workspace}/appointments").sortedBy { text(it, "date") + text(it, "time") }

    // Must run after the appointment load, since names are looked up from rows.value.
    names.value = professionalNames(repo, s.workspace, rows.value)

    bonus.value = repo.get("workspaces/${s.workspace}/settings/bonusProgram") ?: emptyMap()

    config.value = repo.get("workspaces/${s.workspace}/settings/${repo.currentUid}") ?: emptyMap()

    calendar.value = rows(repo.get("calendars/${repo.currentUid}/days/${date.value}") ?: emptyMap(), "events")

    // Demo mode builds slots locally from config and calendar, without calling availableTimes.
    if (s.demo) {
        freeSlots.value = agendaSlots(date.value, s.workspace, config.value, calendar.value)
    } else {
        // Gather the available times for every configured appointment duration.
        freeSlots.value = agendaDurations(config.value).flatMap { duration ->
            val dur = duration.toInt()
            availableTimes(repo, s.workspace, mapOf("date" to date.value, "duration" to dur.toString())).map {
                mapOf("date" to date.value, "time" to it, "duration" to dur)
            }
        }
    }
}

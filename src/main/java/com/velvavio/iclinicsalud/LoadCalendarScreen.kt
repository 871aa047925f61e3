/*
 * Loads everything the calendar screen shows for one workspace and one day, and writes each result
 * into a Compose MutableState. The steps run in a fixed order: appointments first, because
 * professional names are looked up from those rows, then the bonus program and the current user's
 * settings, then the day's calendar events, and last the free slots, which need the settings and,
 * in demo mode, the events. calendarLoader runs the same load on fresh states and passes each
 * value to a setter.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * States are written one by one, so if a repository call throws, the earlier states keep their new
 * values and the later ones stay as they were.
 */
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
    // The sort key is the date text followed by the time text, so plain string comparison decides
    // the order.
    rows.value = repo.list("workspaces/${s.workspace}/appointments").sortedBy { text(it, "date") + text(it, "time") }

    // Must run after the line above, since names are derived from the rows just loaded.
    names.value = repo.professionalNames(s.workspace, rows.value)

    // A missing settings document becomes an empty map, never null.
    bonus.value = repo.get("workspaces/${s.workspace}/settings/bonusProgram") ?: emptyMap()

    config.value = repo.get("workspaces/${s.workspace}/settings/${repo.currentUid}") ?: emptyMap()

    // The events list is read from the "events" entry of the current user's document for
    // date.value.
    calendar.value = rows(repo.get("calendars/${repo.currentUid}/days/${date.value}") ?: emptyMap(), "events")

    // Demo mode builds slots locally from config and events, with no availability request.
    if (s.demo) {
        freeSlots.value = agendaSlots(date.value, s.workspace, config.value, calendar.value)
    } else {
        // Gather the available times for every configured appointment duration.
        freeSlots.value = agendaDurations(config.value).flatMap { duration ->
            repo.availableTimes(s.workspace, mapOf("date" to date.value, "duration" to duration.toString())).map {
                // Durations 30 and 60 returning ["09:00"] and ["10:00"] give two entries, grouped
                // by duration in config order.
                mapOf("date" to date.value, "time" to it, "duration" to duration)
            }
        }
    }
}

/** The agenda loader as one step for FeatureState.run: it loads like loadCalendarScreen and hands each result to its setter. */
fun calendarLoader(
    repo: Repository,
    s: UiState,
    setAgenda: (List<Map<String, Any?>>) -> Unit,
    setNames: (Map<String, String>) -> Unit,
    setBonus: (Map<String, Any?>) -> Unit,
    setConfig: (Map<String, Any?>) -> Unit,
    date: String,
    setDaySlots: (List<Map<String, Any?>>) -> Unit,
    setFreeSlots: (List<Map<String, Any?>>) -> Unit
): suspend () -> Unit = {
    val rows = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val names = mutableStateOf<Map<String, String>>(emptyMap())
    val bonus = mutableStateOf<Map<String, Any?>>(emptyMap())
    val config = mutableStateOf<Map<String, Any?>>(emptyMap())
    val calendar = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    val freeSlots = mutableStateOf<List<Map<String, Any?>>>(emptyList())
    loadCalendarScreen(repo, s, rows, names, bonus, config, mutableStateOf(date), calendar, freeSlots)
    setAgenda(rows.value); setNames(names.value); setBonus(bonus.value); setConfig(config.value); setDaySlots(calendar.value); setFreeSlots(freeSlots.value)
}

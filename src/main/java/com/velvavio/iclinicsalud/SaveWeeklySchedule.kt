/*
 * Builds a week map with one entry per day index, each holding up to two time slots, checks the
 * slots and the margin, then writes both into the settings without the id key.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun saveWeeklySchedule(days: List<String>, values: Map<String, String>, repository: Repository, settingsPath: String, settings: MutableState<Map<String, Any?>>) {
    val week = buildMap {
        days.indices.forEach { day ->
            val slots = buildList {
                repeat(2) { slot ->
                    val start = values["s$day$slot"].orEmpty()
                    val end = values["e$day$slot"].orEmpty()
                    // A slot whose start and end are both blank is skipped, so a day can be stored
                    // with no slots.
                    if (start.isNotBlank() || end.isNotBlank()) {
                        require(minutes(start) < minutes(end)) { "Franja inválida" }
                        add(mapOf("start" to start, "end" to end))
                    }
                }
            }
            // Two slots of the same day must not overlap
            require(
                slots.size != 2 || minutes(slots[0].text("end")) <= minutes(slots[1].text("start")) || minutes(slots[1].text("end")) <= minutes(slots[0].text("start")),
            ) { "Las franjas se solapan" }
            put(day.toString(), slots)
        }
    }
    val margin = values["margin"]!!.toInt()
    require(margin in 0..180)
    val current = settings.value
    val payload = current.filterKeys { key -> key != "id" } + mapOf("week" to week, "margin" to margin)
    repository.put(settingsPath, payload)
}

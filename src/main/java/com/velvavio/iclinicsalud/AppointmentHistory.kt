/*
 * Turns appointment history maps into Spanish display text, using the Europe/Madrid zone for
 * timestamps, and merges paged history lists without repeating ids.
 */
package com.velvavio.iclinicsalud

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formats appointment history entries in the Europe/Madrid time zone. */
object AppointmentHistory {
    /**
     * Zero or negative timestamps give an empty string; otherwise the output is dd/MM/yyyy HH:mm,
     * or the date alone when time is false.
     */
    fun whenText(ms: Long, time: Boolean = true): String = if (ms <= 0L) "" else Instant.ofEpochMilli(ms)
        .atZone(ZoneId.of("Europe/Madrid"))
        .format(DateTimeFormatter.ofPattern(if (time) "dd/MM/yyyy HH:mm" else "dd/MM/yyyy", Locale.forLanguageTag("es-ES")))

    fun slot(fields: Map<String, Any?>): String {
        // Reverses a YYYY-MM-DD date into DD/MM/YYYY; blank parts and non-positive durations are
        // left out of the joined result.
        val date = text(fields, "date").split('-').reversed().joinToString("/")
        val time = text(fields, "time")
        val duration = number(fields, "duration")?.takeIf { it > 0 }?.let { "$it min" }.orEmpty()
        return listOf(date, time, duration).filter { it.isNotBlank() }.joinToString(" · ")
    }

    fun change(entry: Map<String, Any?>): String =
        if (text(entry, "kind") in setOf("rescheduled", "proposal", "proposal-accepted")) {
            "${slot(obj(entry, "from"))} → ${slot(obj(entry, "to"))}"
        } else {
            ""
        }

    fun merge(
        current: List<Map<String, Any?>>,
        page: List<Map<String, Any?>>,
    ): List<Map<String, Any?>> {
        val seen = HashSet<String>()
        // Keeps the first entry for each id, so current entries win over repeats in page and order
        // is kept.
        return (current + page).filter { seen.add(text(it, "id")) }
    }
}

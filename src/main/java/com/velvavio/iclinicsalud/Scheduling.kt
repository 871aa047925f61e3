/*
 * Checks, books and lists free times for clinic appointments held as string-keyed maps. Times
 * become minutes since midnight through minutes, and validateAppointment tests a slot against the
 * day's availability ranges and against other events, including a travel margin between
 * workspaces. availableAppointmentTimes reuses that check to filter candidate start times. The
 * Repository extensions take one of two paths. With no demoStore they forward the request to the
 * clinicalAgenda or appointmentChanges calls. Otherwise they run the same checks locally, plan
 * each date of a series through bookSeriesPlan, and write appointments and calendar days back to
 * the demo store.
 */
package com.velvavio.iclinicsalud

import java.time.Instant
import java.time.LocalDate
import java.util.Locale

/**
 * Accepts only zero-padded 24-hour text from 00:00 to 23:59 and throws on anything else; for
 * example "09:30" gives 9 * 60 + 30 = 570.
 */
fun minutes(value: String): Int {
    require(value.matches(Regex("([01][0-9]|2[0-3]):[0-5][0-9]"))) { "Hora no válida" }
    return value.take(2).toInt() * 60 + value.takeLast(2).toInt()
}

fun validateAppointment(a: Map<String, Any?>, schedule: Map<String, Any?>, events: List<Map<String, Any?>>): Map<String, Any?> {
    // The date and time must first yield an instant from madridInstant, so a local time it rejects
    // fails here before any other check.
    require(madridInstant(a.text("date"), a.text("time")) != null) { "Fecha u hora no válida: esa hora puede no existir por el cambio de horario" }
    val date = LocalDate.parse(a.text("date"))
    val start = minutes(a.text("time"))
    val duration = a.number("duration")
    val end = start + duration
    // The slot must also end within the day: 23:00 with 90 minutes gives end 1470, which is above
    // 1440, so it is refused.
    require(duration in 15..180 && duration % 15 == 0L && end <= 24 * 60) { "Usa una duración de 15 a 180 minutos en múltiplos de 15" }
    val margin = schedule.number("margin")
    require(margin in 0..180) { "Margen de desplazamiento no válido" }
    // dayOfWeek runs from 1 for Monday to 7 for Sunday, so the week keys are "0" for Monday
    // through "6" for Sunday.
    val weekKey = (date.dayOfWeek.value - 1).toString()
    // A dated exception replaces the weekly ranges for that day entirely; a value that is not a
    // list yields no ranges.
    val ranges = ((schedule.obj("exceptions")[date.toString()] ?: schedule.obj("week")[weekKey]) as? List<*>)
        ?.filterIsInstance<Map<*, *>>().orEmpty()
    // Ranges are enforced only when a weekly plan or an exception for this date exists. In that
    // case an empty list blocks the whole day, and the slot must fit inside a single range, so two
    // adjoining ranges do not combine.
    if (schedule.containsKey("week") || schedule.obj("exceptions").containsKey(date.toString())) {
        require(ranges.any { minutes(it["start"].toString()) <= start && end <= minutes(it["end"].toString()) }) { "Configura disponibilidad para esta fecha antes de reservar" }
    }
    // The appointment itself, matched by id and workspace, is skipped so an edit is not checked
    // against its own earlier slot; cancelled events and events on other dates never block.
    events.forEach { event ->
        if (event.text("id") == a.text("id") && event.text("workspace") == a.text("workspace")) return@forEach
        if (event.text("status") == "cancelled" || event.text("date") != a.text("date")) return@forEach
        val eventStart = minutes(event.text("time")).toLong()
        val eventEnd = eventStart + event.number("duration")
        // Events in the same workspace need no gap, otherwise the larger of the two margins
        // applies. For example, an event at 10:00 for 60 minutes elsewhere with margin 30 leaves
        // only slots ending by 09:30 or starting at 11:30 or later.
        val buffer = if (event.text("workspace") == a.text("workspace")) 0L else maxOf(margin, event.number("margin"))
        // The slot must not overlap the event, including the travel margin between workspaces
        require(start >= eventEnd + buffer || eventStart >= end + buffer) { "La franja está ocupada o no respeta el desplazamiento entre centros" }
    }
    // The returned map carries the schedule's margin, so later checks against this appointment use
    // it as the event's own margin.
    return a + ("margin" to margin)
}

/**
 * Keeps only the listed fields whose values are non-null and not blank text. A new appointment
 * created from a booking loses id and version, leaving bookingId to identify it.
 */
fun appointmentContractPayload(input: Map<String, Any?>, existing: Boolean): Map<String, Any?> {
    val fields = listOf("id", "version", "patient", "date", "time", "duration", "type", "status", "bookingId", "waitlistId")
    val payload = fields.mapNotNull { key -> input[key]?.takeIf { it.toString().isNotBlank() }?.let { key to it } }.toMap()
    return if (payload.containsKey("bookingId") && !existing) payload - "id" - "version" else payload
}


/**
 * Creates, edits, cancels or repeats an appointment; count and interval describe a series of up to
 * 12 dates spaced 7, 14 or 28 days apart.
 */
suspend fun Repository.bookSeries(w: String, input: Map<String, Any?>, count: Int = 1, interval: Int = 7, operationId: String = newId()): List<Map<String, Any?>> {
    require(count in 1..12 && interval in listOf(7, 14, 28)) { "Máximo 12 citas; repetición semanal, quincenal o cada cuatro semanas" }
    require(input.text("status") in listOf("confirmed", "completed", "cancelled", "finished", "no-show")) { "Estado de cita no válido" }
    // Without a demo store, cancelling an existing appointment goes to appointmentChanges and the
    // stored copy is returned as read, while anything else not handled below goes to
    // clinicalAgenda with a whitelisted payload.
    if (demoStore == null) {
        val existing = input.text("id").takeIf { it.isNotBlank() }?.let { get("workspaces/$w/appointments/${input.text("id")}") }
        if (existing != null && input.text("status") == "cancelled") {
            call("appointmentChanges", mapOf("action" to "professionalCancel", "workspace" to w, "appointment" to input.text("id"), "version" to input.number("version")))
            return listOf(existing)
        }
        // A change of date, time or duration is sent as a proposal rather than saved, and the
        // stored copy is returned.
        if (existing != null && listOf("date", "time", "duration").any { existing[it].toString() != input[it].toString() }) {
            call("appointmentChanges", mapOf("action" to "propose", "workspace" to w, "appointment" to input.text("id"), "version" to input.number("version"), "patient" to input.text("patient"), "date" to input["date"], "time" to input["time"], "duration" to input["duration"]))
            return listOf(existing)
        }
        val payload = appointmentContractPayload(input, existing != null)
        return call("clinicalAgenda", mapOf("action" to "saveAppointment", "workspace" to w, "appointment" to payload, "count" to count, "interval" to interval, "operationId" to operationId)).rows("appointments")
    }
    // The local path makes its own checks before writing: past appointments cannot be cancelled or
    // moved, only the owning professional may edit, an edit covers a single appointment, and the
    // caller's version must equal the stored one.
    val uid = currentUid
    val existing = input.text("id").takeIf { it.isNotBlank() }?.let { get("workspaces/$w/appointments/${input.text("id")}") }
    if (existing != null && input.text("status") == "cancelled") {
        require(appointmentFuture(existing)) { "Las citas pasadas no se pueden cancelar" }
        call("appointmentChanges", mapOf("action" to "professionalCancel", "workspace" to w, "appointment" to existing.text("id"), "version" to input.number("version")))
        return listOf(existing)
    }
    if (existing != null && !appointmentFuture(existing)) {
        require(listOf("date", "time", "duration").all { existing[it].toString() == input[it].toString() }) { "No se puede cambiar una cita pasada" }
    }
    require(existing == null || existing.text("professional") == uid) { "Solo puedes modificar tus citas" }
    require(existing == null || count == 1) { "Una cita existente se edita individualmente" }
    require(existing == null || existing.number("version") == input.number("version")) { "La cita ha cambiado" }
    if (existing != null && input.text("status") != "cancelled" && listOf("date", "time", "duration").any { existing[it].toString() != input[it].toString() }) {
        call("appointmentChanges", mapOf("action" to "propose", "workspace" to w, "appointment" to existing.text("id"), "version" to existing.number("version"), "patient" to input.text("patient"), "date" to input["date"], "time" to input["time"], "duration" to input["duration"]))
        return listOf(existing)
    }
    // A no-show needs an existing appointment that appointmentEnded reports as over.
    require(input.text("status") != "no-show" || (existing != null && appointmentEnded(existing))) { "«No acudió» solo se marca cuando la cita ya ha terminado" }
    val base = LocalDate.parse(input.text("date"))
    // For example, count 3 with interval 14 gives the base date, the base plus 14 days and the
    // base plus 28 days.
    val dates = (0 until count).map { index -> base.plusDays((index * interval).toLong()).toString() }
    // The existing appointment's old date is included so that its day is rewritten without it when
    // it moves.
    val touchedDates = (dates + listOfNotNull(existing?.text("date"))).distinct()
    // Every date produced by one call shares this series id.
    val seriesId = newId()
    val list = dates.mapIndexed { index, date ->
        // Only the first date keeps the given or booking id; later dates of a series get their own.
        val id = input.text("id").ifBlank { input.text("bookingId") }.takeIf { index == 0 && it.isNotBlank() } ?: newId()
        // Completing keeps a completedAt that is already stored and otherwise stamps the current
        // instant; other statuses carry over the stored value.
        val completedAt = if (input.text("status") == "completed") existing?.text("completedAt")?.takeIf { it.isNotBlank() } ?: Instant.now().toString() else existing?.get("completedAt")
        input + mapOf("id" to id, "date" to date, "workspace" to w, "professional" to uid, "updatedBy" to uid, "series" to seriesId, "version" to (existing ?: emptyMap()).number("version") + 1, "completedAt" to completedAt)
    }
    val demo = demoStore
    if (demo != null) {
        val settings = demo.get("workspaces/$w/settings/$uid").orEmpty()
        // Day events are read before planning so that bookSeriesPlan can check clashes and return
        // the updated days.
        val daysBefore = touchedDates.associateWith { date -> demo.get("calendars/$uid/days/$date").orEmpty().rows("events") }
        val (planned, daysAfter) = bookSeriesPlan(list, existing, w, settings, daysBefore)
        planned.forEach { appointment -> demo.put("workspaces/$w/appointments/${appointment.text("id")}", appointment) }
        daysAfter.forEach { (date, events) -> demo.put("calendars/$uid/days/$date", mapOf("events" to events)) }
        // A booking linked to this appointment is given the same status.
        if (input.text("bookingId").isNotBlank()) demo.patch("bookings/${input.text("bookingId")}", mapOf("status" to input.text("status")))
        return planned
    }
    return list
}

// Validates each non-cancelled appointment against the day's events, adding it to that day once accepted
private fun bookSeriesPlan(
    list: List<Map<String, Any?>>,
    existing: Map<String, Any?>?,
    workspace: String,
    settings: Map<String, Any?>,
    dayEvents: Map<String, List<Map<String, Any?>>>,
): Pair<List<Map<String, Any?>>, Map<String, List<Map<String, Any?>>>> {
    val existingId = existing?.text("id")
    // Removing the existing appointment from every loaded day frees its old slot and lets those
    // days be written back without it; cancelled entries are not re-added, so a cancellation
    // leaves the appointment off the calendar.
    val days = dayEvents.mapValues { (_, events) -> events.filterNot { it.text("id") == existingId && it.text("workspace") == workspace } }.toMutableMap()
    val planned = list.map { appointment ->
        if (appointment.text("status") == "cancelled") return@map appointment
        // This schedule holds only the margin, so no weekly or exception ranges apply here, only
        // clashes with other events.
        val validated = validateAppointment(appointment, mapOf("margin" to settings.number("margin")), days[appointment.text("date")].orEmpty())
        // Adding each accepted appointment to its day makes later entries of the same list check
        // against it.
        days[appointment.text("date")] = days[appointment.text("date")].orEmpty() + validated
        validated
    }
    return planned to days
}

/**
 * Lists the start times at which appointment a would pass validateAppointment.
 */
fun availableAppointmentTimes(a: Map<String, Any?>, schedule: Map<String, Any?>, events: List<Map<String, Any?>>, extra: List<String> = emptyList()): List<String> {
    val date = LocalDate.parse(a.text("date"))
    // Candidates are every quarter hour, 96 in all from 00:00 to 23:45, plus the extra times and
    // the start of each availability range; the set drops duplicates.
    val candidates = (0 until 96).map { i -> "%02d:%02d".format(Locale.ROOT, i / 4, i % 4 * 15) }.toMutableSet()
    candidates += extra
    val ranges = ((schedule.obj("exceptions")[date.toString()] ?: schedule.obj("week")[(date.dayOfWeek.value - 1).toString()]) as? List<*>)?.filterIsInstance<Map<*, *>>().orEmpty()
    ranges.forEach { candidates += it["start"].toString() }
    events.filter { it.text("date") == date.toString() && it.text("status") != "cancelled" }.forEach { event ->
        val margin = if (event.text("workspace") == a.text("workspace")) 0L else maxOf(schedule.number("margin"), event.number("margin"))
        // The first moment after each event and its margin is also tried, so free times off the
        // quarter-hour grid appear: an event at 10:00 for 60 minutes elsewhere with margin 20 adds
        // 11:20.
        val end = minutes(event.text("time")) + event.number("duration") + margin
        if (end < 24 * 60) candidates += "%02d:%02d".format(Locale.ROOT, end / 60, end % 60)
    }
    // A candidate is dropped if validation throws for it, including malformed extra text;
    // zero-padded times sort correctly as strings.
    return candidates.filter { time -> runCatching { validateAppointment(a + ("time" to time), schedule, events) }.isSuccess }.sorted()
}

/**
 * Returns the start times that are free on every date of a requested series.
 */
suspend fun Repository.availableTimes(w: String, values: Map<String, String>, old: Map<String, Any?> = emptyMap()): List<String> {
    // Cancelling an existing appointment offers only its current time.
    if (values["status"] == "cancelled" && old.text("id").isNotBlank()) return listOf(old.text("time"))
    // bookingId is sent only when the appointment has no id.
    if (demoStore == null) return call("clinicalAgenda", mapOf("action" to "availableTimes", "workspace" to w, "date" to values["date"], "duration" to (values["duration"]?.toIntOrNull() ?: 0), "count" to (values["count"]?.toIntOrNull() ?: 1), "interval" to (values["interval"]?.toIntOrNull() ?: 7), "appointment" to old.text("id"), "bookingId" to if (old.text("id").isBlank()) old.text("bookingId") else "")).strings("times")
    val start = LocalDate.parse(values["date"])
    val count = values["count"]?.toIntOrNull() ?: 1
    val interval = values["interval"]?.toIntOrNull() ?: 7
    require(count in 1..12 && interval in listOf(7, 14, 28))
    val duration = values["duration"]?.toIntOrNull() ?: 0
    val settings = get("workspaces/$w/settings/$currentUid").orEmpty()
    // The fold intersects each date's slots with those kept so far: {09:00, 09:30} then {09:30,
    // 10:00} leaves {09:30}. Since count is at least 1 the fold never ends on null, so orEmpty
    // only narrows the type.
    return (0 until count).fold(null as List<String>?) { acc, index ->
        val date = start.plusDays((index * interval).toLong()).toString()
        val events = get("calendars/$currentUid/days/$date").orEmpty().rows("events")
        // With a weekly plan, slots come from agendaSlots filtered to the requested duration, and
        // the appointment's old time is added back.
        val slots = if (settings.containsKey("week")) {
            val candidates = agendaSlots(date, w, settings, events.filterNot { it.text("id") == old.text("id") && it.text("workspace") == w })
            candidates.filter { it.number("duration") == duration.toLong() }.map { it.text("time") } + listOfNotNull(old.text("time").takeIf { it.isNotBlank() })
        } else {
            // Here the existing appointment is skipped by validateAppointment itself, because old
            // supplies its id and the workspace is set to w.
            availableAppointmentTimes(old + mapOf("workspace" to w, "date" to date, "duration" to duration), mapOf("margin" to settings.number("margin")), events)
        }
        acc?.filter { it in slots } ?: slots
    }.orEmpty()
}

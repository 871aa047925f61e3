/*
 * Turns a workspace settings map into bookable time. Weekly or per-date windows, minus that date's
 * events, give free gaps, and the gaps are cut into slot offers that must pass
 * validateAppointment. gapWarning reuses the gaps to find leftovers too short for any duration.
 * DemoStore.agendaAvailability serves cancel requests, listing, publishing and booking against
 * stored documents, using the same slot logic for automatic agendas.
 */
package com.velvavio.iclinicsalud

import java.time.Instant
import java.time.LocalDate
import java.util.Locale

/** Durations a patient may choose (minutes ascending); 30 when none are configured. */
internal fun agendaDurations(config: Map<String, Any?>): List<Int> =
    ((obj(config, "agenda")["durations"] as? List<*>)?.map { (it as? Number)?.toInt() ?: 0 } ?: listOf(30))
        .ifEmpty { throw IllegalArgumentException("Elige duraciones de 15 a 180 minutos en múltiplos de 15") }
        .also { if (it.any { d -> d !in 15..180 || d % 15 != 0 }) throw IllegalArgumentException("Elige duraciones de 15 a 180 minutos en múltiplos de 15") }
        .distinct().sorted()

/**
 * Formats minutes since midnight as hours and minutes, e.g. 545 gives "09:05" and 1440 gives
 * "24:00".
 */
internal fun clockTime(min: Int): String = "%02d:%02d".format(Locale.ROOT, min / 60, min % 60)

/**
 * The visit windows a workspace opens on one date: a specific date's windows override the
 * repeating weekly template. Minutes since midnight, sorted ascending.
 */
internal fun agendaWindows(date: String, config: Map<String, Any?>): List<Pair<Int, Int>> {
    // dayOfWeek.value runs 1 to 7 from Monday, so the week keys are "0" to "6", with Sunday "6".
    val week = LocalDate.parse(date).dayOfWeek.value - 1 // Monday = 0
    // An exceptions entry for the date replaces the weekly template even when it is an empty list,
    // which closes the day.
    val spec = obj(config, "exceptions")[date] ?: obj(config, "week")[week.toString()]
    // Entries that are not maps are dropped, and overlapping windows are neither merged nor
    // clipped.
    return (spec as? List<*>)?.mapNotNull { it as? Map<String, Any?> }
        ?.map { minutes(it["start"].toString()) to minutes(it["end"].toString()) }
        ?.sortedBy { it.first } ?: emptyList()
}

/**
 * Free intervals of one day for workspace [w]: the windows minus every non-cancelled event of that
 * date; events of other workspaces are inflated by max(own, event) margin.
 */
internal fun agendaGaps(date: String, w: String, config: Map<String, Any?>, events: List<Map<String, Any?>>): List<Pair<Int, Int>> {
    var gaps = agendaWindows(date, config)
    // Events of other dates and cancelled events never block time.
    for (e in events.filter { text(it, "date") == date && text(it, "status") != "cancelled" }) {
        // Same-workspace events get no padding; others are widened on both sides, e.g. config
        // margin 10 and event margin 15 pad by 15.
        val pad = if (text(e, "workspace") == w) 0 else maxOf(number(config, "margin"), number(e, "margin")).toInt()
        val start = minutes(text(e, "time")) - pad
        val end = minutes(text(e, "time")) + number(e, "duration").toInt() + pad
        // Each gap is split around the blocked span, e.g. gap 540–720 minus 600–660 gives 540–600
        // and 660–720. Empty pieces are dropped, so an event covering a whole gap removes it.
        gaps = gaps.flatMap { (gs, ge) ->
            if (end <= gs || start >= ge) listOf(gs to ge)
            else listOf(gs to minOf(start, ge), maxOf(end, gs) to ge).filter { it.second > it.first }
        }
    }
    return gaps
}

/**
 * The starts a patient can book on one workspace's date: every gap sliced on a grid of the smallest
 * duration, offering each chosen duration that fits the gap (or the last gap before closing),
 * kept only when the appointment passes validation.
 */
internal fun agendaSlots(date: String, w: String, config: Map<String, Any?>, events: List<Map<String, Any?>>): List<Map<String, Any?>> {
    // Durations come back sorted, so first() is the smallest and sets the start grid; invalid
    // duration config throws from here.
    val durations = agendaDurations(config)
    // Windows are sorted by start, so this is the end of the latest-starting window, or null when
    // the day has none.
    val closing = agendaWindows(date, config).lastOrNull()?.second
    // Starts step by the smallest duration from each gap start, e.g. gap 540–630 with durations 30
    // and 60 gives starts 540, 570 and 600.
    return agendaGaps(date, w, config, events).flatMap { (gs, ge) ->
        (gs until ge step durations.first()).flatMap { s ->
            durations.mapNotNull { dur ->
                val slot = mapOf("workspace" to w, "date" to date, "time" to clockTime(s), "duration" to dur,
                    "afterClosing" to (closing != null && s + dur > closing))
                // A slot must end inside its gap, except in a gap ending exactly at closing, where
                // it may overrun. For example, with closing 1080 a 60-minute slot at 1050 is
                // offered, flagged afterClosing.
                val inside = s + dur <= ge || (closing != null && ge == closing)
                // Any exception from validation silently drops that offer.
                if (inside && runCatching { validateAppointment(slot, mapOf("margin" to number(config, "margin").toLong()), events) }.isSuccess) slot else null
            }
        }
    }
}

/**
 * For each date of a saved appointment (a recurrence is several), lists the gaps left that are
 * shorter than the smallest chosen duration; empty when there are none.
 */
internal suspend fun Repository.gapWarning(w: String, v: Map<String, String>, old: Map<String, Any?> = emptyMap()): String {
    // A cancelled appointment occupies nothing, so it cannot leave gaps.
    if (v["status"] == "cancelled") return ""
    val c = get("workspaces/$w/settings/$currentUid") ?: emptyMap()
    val notes = ArrayList<String>()
    // count defaults to 1 and interval to 7 days; occurrence i falls interval × i days after the
    // date, e.g. interval 14 and i 2 is 28 days later.
    for (i in 0 until (v["count"]?.toIntOrNull() ?: 1)) {
        val date = LocalDate.parse(v["date"]).plusDays(((v["interval"]?.toIntOrNull() ?: 7) * i).toLong()).toString()
        // The appointment being edited is left out, so its previous time does not count as busy.
        val others = rows(get("calendars/$currentUid/days/$date") ?: emptyMap(), "events")
            .filterNot { text(it, "id") == text(old, "id") && text(it, "workspace") == w }
        // The new occurrence is added as a same-workspace event, so it gets no margin padding.
        val base = mapOf("workspace" to w, "date" to date, "time" to v["time"], "duration" to (v["duration"]?.toIntOrNull() ?: 0))
        // Only gaps shorter than the smallest allowed duration are reported.
        for ((gs, ge) in agendaGaps(date, w, c, others + base).filter { it.second - it.first < agendaDurations(c).first() })
            notes += "$date · ${clockTime(gs)}–${clockTime(ge)} (${ge - gs} min)"
    }
    return if (notes.isEmpty()) "" else "Quedarán huecos que no encajan con tus duraciones: ${notes.joinToString(", ")}. ¿Guardar de todos modos?"
}

/** The emulator twin of the agendaAvailability endpoint. */
internal fun DemoStore.agendaAvailability(d: Map<String, Any?>): Map<String, Any?> {
    // Withdrawal only marks the booking as cancel-requested, and only for the caller's own future
    // pending booking.
    if (text(d, "action") == "cancelRequest") {
        val booking = get("bookings/${text(d, "booking")}")
            ?: throw IllegalStateException("Solicitud no disponible")
        if (text(booking, "uid") != uid || !appointmentFuture(booking) || text(booking, "status") != "pending")
            throw IllegalArgumentException("Solo puedes retirar solicitudes futuras pendientes")
        patch("bookings/${text(d, "booking")}", mapOf("status" to "cancel-requested"))
        return mapOf("status" to "cancel-requested")
    }
    val date = text(d, "date")
    if (text(d, "action") == "list") {
        // Each workspace shared with the caller is expanded into its settings documents, each
        // treated as a professional whose id is the document id.
        val slots = list("shares", "recipient", uid).flatMap { s ->
            val w = text(s, "workspace")
            list("workspaces/$w/settings").filter { text(it, "id") != "bonusProgram" }.flatMap { settings ->
                val docId = text(settings, "id")
                // Pending bookings count as busy alongside calendar events, so requested times
                // disappear from later listings.
                val events = rows(get("calendars/$docId/days/$date") ?: emptyMap(), "events") +
                    list("bookings", "professional", docId).filter { text(it, "date") == date && text(it, "status") == "pending" }
                val tag = mapOf("workspace" to w, "professional" to docId, "center" to text(s, "center"), "specialty" to text(s, "specialty"))
                // Automatic agendas compute slots, while others list announced available public
                // slots. The tag comes first in the map sum, so slot fields override same-named
                // tag keys.
                if (text(obj(settings, "agenda"), "mode") == "automatic") agendaSlots(date, w, settings, events).map { tag + it }
                else list("publicSlots", "workspace", w)
                    .filter { text(it, "professional") == docId && text(it, "date") == date && text(it, "status") == "available" && it["announced"] == true }
                    .map { tag + it + mapOf("manual" to true) }
            }
        }
        // Past slots are dropped after both sources are merged.
        return mapOf("slots" to slots.filter(::appointmentFuture))
    }
    val w = text(d, "workspace")
    val professional = text(d, "professional").ifBlank { uid } // the specialist attending, or yourself
    // Only date, time and duration are taken from the request.
    val event = d.filterKeys { it in listOf("date", "time", "duration") } + mapOf("workspace" to w, "professional" to professional)
    val events = rows(get("calendars/$professional/days/$date") ?: emptyMap(), "events") +
        list("bookings", "professional", professional).filter { text(it, "date") == date && text(it, "status") == "pending" }
    // These checks run before publishing and booking alike.
    if (!appointmentFuture(event)) throw IllegalArgumentException("Elige una hora futura")
    validateAppointment(event, emptyMap(), events)
    if (text(d, "action") == "publish") {
        // Publishing is only for the caller's own agenda.
        if (professional != uid) throw IllegalArgumentException("Solo puedes publicar tus huecos")
        val id = newId()
        val workspace = get("workspaces/$w") ?: emptyMap()
        val org = get("orgs/${text(workspace, "org")}") ?: emptyMap()
        put("publicSlots/$id", event + mapOf("center" to text(org, "name"), "specialty" to text(workspace, "specialty"),
            "status" to "available", "announced" to true))
        // Every recipient sharing the workspace gets an inbox event under the same id as the slot.
        list("shares", "workspace", w).forEach {
            put("mobileInbox/${text(it, "recipient")}/events/$id", event + mapOf("type" to "availability", "at" to Instant.now().toString()))
        }
        return mapOf("id" to id)
    }
    // Booking requires a share linking the caller to the workspace.
    list("shares", "recipient", uid).firstOrNull { text(it, "workspace") == w }
        ?: throw IllegalArgumentException("Sin vinculación")
    if (text(d, "slot").isNotBlank()) {
        val slot = get("publicSlots/${text(d, "slot")}")
        // A manual slot must still be available and match the request's workspace, professional,
        // date and time.
        if (slot == null || text(slot, "status") != "available" || text(slot, "workspace") != w ||
            text(slot, "professional") != professional || text(slot, "date") != date || text(slot, "time") != text(d, "time"))
            throw IllegalArgumentException("Hueco no disponible")
        // Bookings of a manual slot reuse the slot id, so a pending booking under that id means it
        // is already requested.
        if (text(get("bookings/${text(d, "slot")}") ?: emptyMap(), "status") == "pending")
            throw IllegalArgumentException("Hueco no disponible")
    }
    val bookingId = text(d, "slot").ifBlank { newId() }
    put("bookings/$bookingId", event + mapOf("uid" to uid, "name" to text(d, "name"), "phone" to text(d, "phone"),
        "forOther" to (d["forOther"] == true), "relationship" to text(d, "relationship"), "status" to "pending"))
    // The slot leaves the available state, so listing no longer shows it.
    if (text(d, "slot").isNotBlank()) patch("publicSlots/$bookingId", mapOf("status" to "requested"))
    return mapOf("id" to bookingId, "status" to "pending")
}

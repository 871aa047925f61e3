/*
 * Derives appointment start and end instants from stored fields and maps a raw status to a Spanish
 * display label. Start prefers stored timestamps and falls back to a Madrid wall-clock date and
 * time; end falls back to start plus duration in minutes. Parse failures give null or an empty
 * list instead of throwing.
 */
package com.velvavio.iclinicsalud

import com.google.firebase.Timestamp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.abs

/**
 * getValidOffsets gives no offset for a time skipped by the spring clock change and two for the
 * repeated autumn hour, so the list holds zero, one or two instants; malformed text or an
 * impossible date such as 2023-02-30 also gives an empty list.
 */
internal fun madridCandidates(date: String, time: String): List<Instant> = runCatching {
    require(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}""").matches(date))
    require(Regex("""([01][0-9]|2[0-3]):[0-5][0-9]""").matches(time))
    val local = LocalDateTime.of(LocalDate.parse(date), LocalTime.parse(time))
    ZoneId.of("Europe/Madrid").rules.getValidOffsets(local)
        .map { local.toInstant(it) }
        .sorted()
}.getOrDefault(emptyList())

// For an ambiguous local time the latest matching instant is used
internal fun madridInstant(date: String, time: String): Instant? =
    madridCandidates(date, time).lastOrNull()

internal fun madridAmbiguous(date: String, time: String): Boolean =
    madridCandidates(date, time).size > 1

// Accepts a Firestore Timestamp, epoch milliseconds or a {seconds, nanoseconds} map
internal fun storedInstant(value: Any?): Instant? = runCatching {
    when (value) {
        is Timestamp -> Instant.ofEpochSecond(value.seconds, value.nanoseconds.toLong())
        is Number -> value.toDouble().takeIf { abs(it) <= Double.MAX_VALUE }?.let {
            Instant.ofEpochMilli(value.toLong())
        }
        is Map<*, *> -> (value["seconds"] as? Number)?.let { seconds ->
            Instant.ofEpochSecond(
                seconds.toLong(),
                (value["nanoseconds"] as? Number)?.toLong() ?: 0L
            )
        }
        else -> null
    }
}.getOrNull()

internal fun appointmentStart(a: Map<String, Any?>) =
    storedInstant(a["startAt"]) ?: storedInstant(a["startAtMs"]) ?: madridInstant(text(a, "date"), text(a, "time"))

internal fun appointmentEnd(a: Map<String, Any?>) =
    storedInstant(a["endAt"]) ?: storedInstant(a["endAtMs"]) ?: runCatching {
        // A 10:00 start with duration 45 ends at 10:45; overflow in multiplyExact gives null.
        appointmentStart(a)?.plusSeconds(Math.multiplyExact(number(a, "duration"), 60L))
    }.getOrNull()

internal fun appointmentFuture(a: Map<String, Any?>, now: Instant = Instant.now()) =
    appointmentStart(a)?.isAfter(now) == true

/**
 * An unknown end counts as not ended.
 */
internal fun appointmentEnded(a: Map<String, Any?>, now: Instant = Instant.now()) =
    appointmentEnd(a)?.isAfter(now) == false

internal fun appointmentDisplayStatus(a: Map<String, Any?>, now: Instant = Instant.now()): String {
    val raw = text(a, "status")
    return when {
        raw == "cancelled" -> if (a["cancelledByPatient"] == true || text(a, "cancelledBy") == "patient") {
            "Cancelada por el paciente"
        } else {
            "Cancelada por el especialista"
        }
        raw == "completed" -> "Realizada"
        raw == "no-show" -> "No acudió"
        raw == "finished" -> "Finalizada · pendiente de confirmar realización"
        // An unknown start also counts as not future, so such requests show as expired.
        raw == "expired" || (raw in listOf("pending", "cancel-requested") && !appointmentFuture(a, now)) ->
            "Solicitud caducada"
        // A confirmed visit whose start has passed is split by its end: unknown, still running, or
        // over.
        raw == "confirmed" && !appointmentFuture(a, now) -> {
            val end = appointmentEnd(a)
            when {
                end == null -> "Fecha pendiente de revisar"
                end.isAfter(now) -> "En curso"
                else -> "Finalizada · pendiente de confirmar realización"
            }
        }
        else -> statusLabels[raw] ?: raw
    }
}

/*
 * Runs a server-side appointment time conversion over four collections, one page of up to 200
 * records per call, and writes running counts into the shared Compose progress string.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

suspend fun backfillAppointmentTimes(repo: Repository, progress: MutableState<String>) {
    repo.requireGlobalAdmin(true)
    // Pages through each collection until the server returns no further cursor.
    listOf("appointments", "bookings", "appointmentChanges", "receptionRequests").forEach { kind ->
        var scanned = 0L
        var updated = 0L
        var invalid = 0
        var cursor: String? = null
        var pages = 0
        do {
            // Admin access is checked again before every page, not only once at the start.
            repo.requireGlobalAdmin(true)
            val result = repo.globalCall(
                "backfillAppointmentTimes",
                mapOf("kind" to kind, "limit" to 200) +
                    if (cursor == null) emptyMap() else mapOf("cursor" to cursor)
            )
            scanned += number(result, "scanned")
            updated += number(result, "updated")
            // Only the size of the invalid list is counted.
            invalid += (result["invalid"] as? List<*>)?.size ?: 0
            progress.value = "$kind: $scanned revisadas · $updated actualizadas · $invalid inválidas"
            // A null cursor here ends the loop for this collection.
            cursor = backfillCursor(result, cursor)
            // Throws after 5000 pages, which is about a million records at 200 per page, so a
            // cursor that never ends cannot loop forever.
            require(++pages <= 5000) { "Demasiadas páginas" }
        } while (cursor != null)
    }
    progress.value = "${progress.value}\nConversión terminada."
}

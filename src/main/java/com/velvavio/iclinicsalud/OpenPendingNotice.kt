/*
 * Handles an opened inbox notice by first marking its event read and then routing by notice kind.
 * The triple holds the kind, a share id used for chats, and the event id. The read mark is written
 * only for ids of 64 lowercase hex characters. It uses the device clock when a demo store exists
 * and a server timestamp otherwise. Cancellation is rethrown, a failed read mark is ignored, and a
 * failed routing step shows a retry notice.
 */
package com.velvavio.iclinicsalud

import com.google.firebase.firestore.FieldValue
import java.time.Instant
import java.util.concurrent.CancellationException

internal suspend fun openPendingNotice(model: ClinicModel, notice: Triple<String, String, String>, user: String) {
    try {
        if (Regex("[a-f0-9]{64}").matches(notice.third)) try {
            val demoStore = model.repo.demoStore
            model.repo.patch("mobileInbox/$user/events/${notice.third}", mapOf("readAt" to if (demoStore != null) Instant.now().toString() else FieldValue.serverTimestamp()))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {}
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        model.notify("No se pudo abrir el aviso. Puedes consultarlo de nuevo desde la campana.")
        return
    }
    try {
        when {
            // Bumping inboxRevision signals state observers to reload the inbox, even when user
            // isn't the signed-in uid.
            notice.first == "appointment-request" -> model.state.value = model.state.value.copy(inboxRevision = model.state.value.inboxRevision + 1)
            notice.first == "patient-cancelled" && model.repo.currentUid == user -> model.state.value = model.state.value.copy(inboxRevision = model.state.value.inboxRevision + 1)
            // The share is fetched before the uid check, so a notice for another account still
            // does the read but opens nothing.
            notice.first == "chat" && notice.second.isNotBlank() -> { val share = model.repo.get("shares/${notice.second}"); if (model.repo.currentUid == user) if (share != null) model.chat(share) else model.notify("Este chat ya no está disponible para tu cuenta") }
            model.repo.currentUid == user -> model.screen(when {
                notice.first == "order" -> "shop"
                // Example: kind "appointment-confirmed" matches the prefix and goes to bookings,
                // while unknown kinds go to portal.
                notice.first == "availability" || notice.first == "reminder" || notice.first.startsWith("appointment") -> "bookings"
                else -> "portal"
            })
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        model.notify("No se pudo abrir el aviso. Puedes consultarlo de nuevo desde la campana.")
    }
}

/*
 * Shows a specialty's appointment calendar with the current user's free slots, pending change
 * proposals, bonus progress and an appointment editor. A LaunchedEffect runs calendarLoader, which
 * fills the local state holders through the setter lambdas passed to it. The agenda is filtered in
 * memory by date and professional. Setting editing opens TimeSlotForm, whose submit sends either a
 * clinicReception request when the org has central reception or a bookSeries call otherwise.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.LocalDate

@Composable
fun CalendarScreen(model: ClinicModel, s: UiState) {
    // feature supplies the busy flag, status display and revision counter; bumping revision (as
    // "Actualizar" does) is what forces a reload.
    val feature = featureState()
    val repo = model.repo
    var agenda by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var slotSettings by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    var daySlots by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var freeSlots by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var bonus by remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Null hides the editor; an empty map opens it for a new appointment, while a free slot or an
    // existing appointment prefills the form fields.
    var editing by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Kept as an ISO date string, since the arrow buttons parse it with LocalDate.parse and the
    // agenda filter compares it to each appointment's "date" text.
    var selectedDate by remember { mutableStateOf(today()) }
    var showAllDates by remember { mutableStateOf(false) }
    var professionalFilter by remember { mutableStateOf("") }
    var professionals by remember { mutableStateOf<Map<String, String>>(emptyMap()) }

    // A change to any key cancels the running load and starts a new one, so moving the date
    // reloads free and day slots for that date.
    LaunchedEffect(s.workspace, selectedDate, feature.revision, s.navigationRevision) {
        feature.run(calendarLoader(repo, s, { agenda = it }, { professionals = it }, { bonus = it }, { slotSettings = it }, selectedDate, { daySlots = it }, { freeSlots = it }))
    }

    FeatureStatus(feature)
    PageHeading("Agenda de ${s.specialty}", "Organiza las citas del equipo de esta especialidad")
    Panel("") {
        ClinicalDate("Fecha", selectedDate, { selectedDate = it })
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TextButton({ selectedDate = LocalDate.parse(selectedDate).minusDays(1).toString() }) { Text("<") }
            TextButton({ selectedDate = today() }) { Text("Hoy") }
            TextButton({ selectedDate = LocalDate.parse(selectedDate).plusDays(1).toString() }) { Text(">") }
        }
        // The empty key stands for the whole team and disables the professional filter below.
        Choose("Profesional", professionalFilter, listOf("" to "Todo el equipo") + professionals.map { it.toPair() }) { professionalFilter = it }
        TextButton({ showAllDates = !showAllDates }) { Text(if (showAllDates) "Mostrar solo esta fecha" else "Ver todas las citas") }
        NewAppointmentAction("Nueva cita o serie", model, s, !feature.busy && s.patients.isNotEmpty()) { editing = emptyMap() }
        Action("Actualizar", !feature.busy) { feature.revision++ }
    }
    // Free slots are shown only for a single date, and only when the filter is off or points at
    // the signed-in user, because they are the current user's own slots.
    if (!showAllDates && (professionalFilter.isBlank() || professionalFilter == repo.currentUid)) {
        Panel("Mis franjas libres") {
            val durations = agendaDurations(slotSettings)
            Text("Duraciones: ${durations.joinToString(" / ")} min")
            freeSlots.forEach { slot ->
                TextButton({ editing = slot }, enabled = !feature.busy) {
                    Text("${text(slot, "time")} · ${number(slot, "duration")} min${if (slot["afterClosing"] == true) " · después del cierre" else ""}")
                }
            }
        }
    }
    val visibleAgenda = agenda.filter { (showAllDates || text(it, "date") == selectedDate) && (professionalFilter.isBlank() || text(it, "professional") == professionalFilter) }
    if (visibleAgenda.isEmpty()) Panel("Sin citas") { Text("No hay citas.") }
    visibleAgenda.forEach { appointment ->
        val patient = s.patients.firstOrNull { text(it, "id") == text(appointment, "patient") }
        if (showAllDates) Text(displayDate(text(appointment, "date")))
        val professionalName = professionals[text(appointment, "professional")].orEmpty()
        // Only the appointment's own professional gets an edit callback; others see it read-only.
        AppointmentCard(appointment, patient, professionalName, patient?.let { { model.patient(it) } }, if (text(appointment, "professional") == repo.currentUid) ({ editing = appointment }) else null)
        val pending = obj(appointment, "pendingChange")
        // A proposal is shown only when its version equals the appointment's version and the
        // appointment is still confirmed, so a proposal made against an older version stays
        // hidden.
        if (number(pending, "version") == number(appointment, "version") && pending.isNotEmpty() && text(appointment, "status") == "confirmed") {
            val change = obj(appointment, "pendingChange")
            Text("Cambio pendiente de aceptación: ${displayDate(text(change, "date"))} ${text(change, "time")} · ${number(change, "duration")} min")
            TextButton({ feature.run(acceptChange(repo, s, appointment, change)) }, enabled = !feature.busy) { Text("Aceptar") }
            // Any viewer may accept, but only the owning professional can withdraw the proposal.
            if (text(appointment, "professional") == repo.currentUid) TextButton({ feature.run { withdrawAppointmentChange(repo, s, appointment, change, feature) } }, enabled = !feature.busy, content = CalendarScreenTexts.withdrawButtonText)
        }
        if (bonus["enabled"] == true) {
            // Counts this patient's completed visits in the loaded agenda since the bonus start,
            // comparing timestamps as strings, which relies on both sharing a sortable format.
            val completed = agenda.count { text(it, "patient") == text(appointment, "patient") && text(it, "status") == "completed" && text(it, "completedAt") >= text(bonus, "startsAt") }
            // Clamped to at least 1 so the modulo below never divides by zero.
            val interval = number(bonus, "visits").coerceAtLeast(1)
            // With visits = 4, the cycle is 5: after 4 completed visits position is 4, so the
            // discount is announced, and after 5 it wraps to 0.
            val position = completed % (interval + 1)
            Text(if (position == interval) "Próxima visita con ${number(bonus, "discount")} % de descuento" else "Bono: $position / $interval visitas")
        }
    }
    editing?.let { appointment ->
        var historyOpen by remember(s.workspace, text(appointment, "id"), repo.currentUid) { mutableStateOf(false) }
        // Falls back to the selected patient, then the first listed patient, then blank.
        val patient = text(appointment, "patient").ifBlank { s.patient?.let { text(it, "id") } ?: s.patients.firstOrNull()?.let { text(it, "id") } ?: "" }
        // Duration defaults to the first configured agenda duration. Existing appointments that
        // are no longer in the future offer only closing statuses, with "no-show" added once the
        // appointment has ended. The current type is appended so a type missing from the schema
        // stays selectable. Count and interval fields exist only for new appointments.
        val fields = listOf(Input("patient", "Paciente", patient, s.patients.map { text(it, "id") to text(it, "name") }), Input("date", "Fecha", text(appointment, "date").ifBlank { selectedDate }), Input("time", "Hora", text(appointment, "time").ifBlank { "10:00" }), Input("duration", "Duración (min)", number(appointment, "duration").takeIf { it > 0 }?.toString() ?: agendaDurations(slotSettings).first().toString(), (15..180 step 15).map { it.toString() to "$it min" }), Input("type", "Tipo de sesión", text(appointment, "type").ifBlank { SpecialtySchema.fields(s.specialty, "appointmentTypes").firstOrNull() ?: "Seguimiento" }, (SpecialtySchema.fields(s.specialty, "appointmentTypes").ifEmpty { listOf("Primera visita", "Seguimiento", "Tratamiento", "Revisión") } + listOfNotNull(text(appointment, "type").ifBlank { null })).distinct().map { it to it }), Input("status", "Estado", text(appointment, "status").ifBlank { "confirmed" }, if (text(appointment, "id").isNotBlank() && !appointmentFuture(appointment)) listOf("finished" to "Finalizada · pendiente de confirmar", "completed" to "Realizada") + (if (appointmentEnded(appointment)) listOf("no-show" to "No acudió") else emptyList()) else listOf("confirmed" to "Confirmada", "completed" to "Realizada", "cancelled" to "Cancelada")), *if (text(appointment, "id").isBlank()) arrayOf(Input("count", "Número de citas", "1"), Input("interval", "Repetición", "7", listOf("7" to "Semanal", "14" to "Cada dos semanas", "28" to "Cada cuatro semanas"))) else emptyArray())
        Text("Los cambios de fecha, hora o duración requieren la aceptación del paciente. Se conserva la cita original mientras tanto.")
        TimeSlotForm(
            "Cita",
            fields,
            feature,
            { editing = null },
            { values -> repo.availableTimes(s.workspace, values, appointment) },
            { values -> repo.gapWarning(s.workspace, values, appointment) },
            true,
            {
                // History needs a saved id and a non-demo repository.
                if (text(appointment, "id").isNotBlank() && repo.demoStore == null) {
                    TextButton({ historyOpen = true }) { Text("Historial") }
                    if (historyOpen) AppointmentHistoryDialog(repo, s.workspace, text(appointment, "id")) { historyOpen = false }
                }
            }
        ) { values, requestId ->
            val updated = appointment + mapOf("patient" to values["patient"], "date" to values["date"], "time" to values["time"], "duration" to values["duration"]!!.toInt(), "type" to values["type"], "status" to values["status"])
            // With central reception, professionals may only close out an existing appointment without altering its data
            if (s.org?.get("receptionEnabled") == true && values["status"] in listOf("completed", "no-show")) {
                // With central reception, a professional may only close out an existing
                // appointment that is already in a bookable or closed state.
                require(appointment.isNotEmpty() && text(appointment, "status") in listOf("confirmed", "finished", "completed", "no-show")) { "Solo puedes completar una cita existente confirmada" }
                // Compared also via toString because duration is re-parsed to Int and may differ
                // in numeric type from the stored value (for example 30 against 30L).
                require(listOf("patient", "date", "time", "duration", "type").all { updated[it] == appointment[it] || updated[it].toString() == appointment[it].toString() }) { "La fecha y los datos de la cita los modifica recepción" }
            }
            // Any other status is routed to reception as a single request: "cancelled" becomes a
            // cancel operation, and everything else becomes a booking.
            if (s.org?.get("receptionEnabled") == true && values["status"] !in listOf("completed", "no-show")) {
                // Series are refused here because reception handles one appointment per request.
                require((values["count"]?.toInt() ?: 1) == 1) { "Con recepción centralizada solicita las citas individualmente" }
                repo.call(
                    "clinicReception",
                    mapOf(
                        "action" to "request",
                        "org" to text(s.org, "id"),
                        "workspace" to s.workspace,
                        "patient" to values["patient"],
                        "requestId" to requestId,
                        "date" to values["date"],
                        "time" to values["time"],
                        "duration" to values["duration"]!!.toInt(),
                        "operation" to if (values["status"] == "cancelled") "cancel" else "book",
                        "appointment" to text(appointment, "id")
                    )
                )
            } else {
                // Without reception, the appointment is booked directly; count defaults to 1 and
                // the repeat interval to 7 days.
                repo.bookSeries(s.workspace, updated, values["count"]?.toInt() ?: 1, values["interval"]?.toInt() ?: 7, requestId)
            }
        }
    }
}

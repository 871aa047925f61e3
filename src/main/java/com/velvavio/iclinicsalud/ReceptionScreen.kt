/*
 * Shows one organisation's reception desk for a chosen date, built from a snapshot returned by the
 * "clinicReception" call that lists spaces with their appointments, patients, professionals and
 * bookings, plus pending requests. Row buttons mostly set local state (scheduling,
 * editingAppointment, deskAction, viewingHistory). The dialogs at the end read that state and send
 * the booking, cancel or reject call. Withdrawing a pending change is the one row action that
 * calls the server directly. Reloading works by bumping feature.revision, which restarts the
 * loading effect.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

/** Reception desk for booking and rescheduling appointments. */
@Composable
fun ReceptionScreen(model: ClinicModel, state: UiState) {
    // feature's busy flag gates every button, and its revision is a key of the loading effect, so
    // incrementing it reloads the snapshot.
    val feature = featureState()
    var date by remember { mutableStateOf(today()) }
    var snapshot by remember { mutableStateOf<JsonMap>(emptyMap()) }
    // Every place that sets editingAppointment sets scheduling first, which the non-null assertion
    // in the form block relies on.
    var scheduling by remember { mutableStateOf<JsonMap?>(null) }
    // Non-null opens the form. An empty map means a new booking, a full appointment means
    // rescheduling, and a request without "id" means attending that request.
    var editingAppointment by remember { mutableStateOf<JsonMap?>(null) }
    var deskAction by remember { mutableStateOf<JsonMap?>(null) }
    // Keyed on repo, user, demo store and organisation, so switching any of them drops an open
    // history dialog.
    var viewingHistory by remember(model.repo, model.repo.currentUid, model.repo.demoStore, state.org?.text("id")) { mutableStateOf<JsonMap?>(null) }
    val org = state.org?.text("id").orEmpty()
    // Every reception request is scoped to the current organisation.
    suspend fun call(body: JsonMap) = model.repo.call("clinicReception", mapOf("org" to org) + body)
    // Re-runs whenever the organisation, date or revision changes, and replaces the snapshot with
    // the result of the call.
    LaunchedEffect(org, date, feature.revision) {
        feature.run { snapshot = call(mapOf("action" to "snapshot", "date" to date)) }
    }
    FeatureStatus(feature)
    Panel("Recepción") {
        Field("Fecha", date, { date = it })
        Action("Actualizar", !feature.busy) { feature.revision++ }
    }
    snapshot.rows("spaces").forEach { space ->
        Panel(space.text("specialty")) {
            // Disabled when the space has no professionals, since the form defaults its
            // professional to the first one listed.
            Action("Reservar cita", !feature.busy && space.rows("professionals").isNotEmpty()) {
                scheduling = space; editingAppointment = emptyMap()
            }
            space.rows("appointments").forEach { appointment ->
                val patientName = space.rows("patients").firstOrNull { it.text("id") == appointment.text("patient") }?.text("name")
                    ?: appointment.obj("contact").text("name")
                // History is offered only when there is no demo store, matching the guard on the
                // dialog below.
                if (model.repo.demoStore == null) {
                    TextButton(onClick = { viewingHistory = mapOf("workspace" to space["workspace"], "appointment" to appointment["id"]) }) { Text("Historial") }
                }
                Text("${appointment.text("time")} · $patientName · ${appointmentDisplayStatus(appointment)}")
                // A pending change is shown only on confirmed appointments, and withdrawing it
                // sends the change id.
                if (appointment.obj("pendingChange").isNotEmpty() && appointment.text("status") == "confirmed") {
                    val change = appointment.obj("pendingChange")
                    Text("Cambio pendiente: ${displayDate(change.text("date"))} ${change.text("time")}")
                    TextButton(onClick = {
                        feature.run {
                            call(mapOf("action" to "withdrawChange", "workspace" to space["workspace"], "appointment" to appointment["id"], "change" to change["id"]))
                            feature.saved()
                        }
                    }, enabled = !feature.busy) { Text("Retirar cambio") }
                }
                // Rescheduling and cancelling are offered only for future appointments that are
                // not completed or cancelled.
                if (appointment.text("status") !in listOf("completed", "cancelled") && appointmentFuture(appointment)) {
                    TextButton(onClick = { scheduling = space; editingAppointment = appointment }, enabled = !feature.busy) { Text("Reprogramar") }
                    // Cancelling is not sent here. The map, including the appointment version,
                    // waits in deskAction for confirmation.
                    TextButton(onClick = { deskAction = mapOf("action" to "cancel", "workspace" to space["workspace"], "appointment" to appointment["id"], "version" to appointment["version"], "professional" to appointment["professional"]) }, enabled = !feature.busy) { Text("Cancelar") }
                }
            }
            (snapshot.rows("requests").filter { it.text("workspace") == space.text("workspace") }.map { it + mapOf("request" to it["id"]) } +
                space.rows("bookings").map { it + mapOf("booking" to it["id"], "contact" to mapOf("name" to it["name"], "phone" to it["phone"])) })
                .forEach { request ->
                    Text("Solicitud · ${request.text("date")} ${request.text("time")} · ${request.obj("contact").text("name")}")
                    // Merged rows carry their id under "request" or "booking", and later
                    // filterKeys calls forward that key. A row counts as a cancellation if its
                    // operation is "cancel" or its status is "cancel-requested".
                    val cancelRequest = request.text("operation") == "cancel" || request.text("status") == "cancel-requested"
                    TextButton(onClick = {
                        if (cancelRequest) {
                            // The appointment id falls back to the booking id. If no appointment
                            // with that id is in the loaded day, only an error is shown, asking
                            // for the appointment's date.
                            val appointmentId = request.text("appointment").ifBlank { request.text("booking") }
                            val appointment = space.rows("appointments").firstOrNull { it.text("id") == appointmentId }
                            if (appointment == null) feature.error = "Selecciona la fecha de la cita para gestionar su cancelación"
                            else deskAction = request.filterKeys { it in listOf("request", "booking") } + mapOf("action" to "cancel", "workspace" to space["workspace"], "appointment" to appointmentId, "professional" to appointment["professional"], "version" to appointment["version"])
                        } else { scheduling = space; editingAppointment = request - "id" }
                    }, enabled = !feature.busy) {
                        Text(if (cancelRequest) "Atender cancelación" else "Atender solicitud")
                    }
                    // Rejecting is offered only for requests that are not cancellations.
                    if (!cancelRequest) {
                        TextButton(onClick = { deskAction = request.filterKeys { it in listOf("request", "booking") } + mapOf("action" to "reject", "workspace" to space["workspace"]) }, enabled = !feature.busy) { Text("Rechazar") }
                    }
                }
        }
    }
    if (model.repo.demoStore == null) {
        viewingHistory?.let { history ->
            AppointmentHistoryDialog(model.repo, history.text("workspace"), history.text("appointment"), org) { viewingHistory = null }
        }
    }
    editingAppointment?.let { appointment ->
        val space = scheduling!!
        // Fields default to the first professional, the screen date, "10:00" and 30 minutes. For
        // example, a duration of 0 shows "30", and a non-numeric duration is sent as 0.
        Text("Los cambios de horario se envían al paciente para su aceptación.")
        // The booking call adds the request, booking and version keys found on the edited map. It
        // adds "appointment" only when that map has an id, so rescheduling is distinguished from a
        // new booking.
        TimeSlotForm(
            "Cita de recepción",
            listOf(
                Input("professional", "Profesional", appointment.text("professional").ifBlank { space.rows("professionals").firstOrNull()?.text("uid").orEmpty() }, space.rows("professionals").map { it.text("uid") to it.text("name") }),
                Input("patient", "Ficha existente", appointment.text("patient"), listOf("" to "Contacto sin ficha clínica") + space.rows("patients").map { it.text("id") to it.text("name") }),
                Input("name", "Nombre de contacto", appointment.obj("contact").text("name")), Input("phone", "Teléfono", appointment.obj("contact").text("phone")), Input("email", "Correo", appointment.obj("contact").text("email")),
                Input("date", "Fecha", appointment.text("date").ifBlank { date }), Input("time", "Hora", appointment.text("time").ifBlank { "10:00" }), Input("duration", "Duración en minutos", appointment.number("duration").takeIf { it > 0 }?.toString() ?: "30")
            ), feature, { editingAppointment = null }, { form ->
                call(mapOf("action" to "availableTimes", "workspace" to space["workspace"], "professional" to form["professional"], "date" to form["date"], "duration" to (form["duration"]?.toIntOrNull() ?: 0), "appointment" to appointment.text("id")))
                    .strings("times")
            },
            agendaSubmission = true,
        ) { form, requestId -> call(mapOf("action" to "book", "workspace" to space["workspace"], "requestId" to requestId, "professional" to form["professional"], "patient" to form["patient"], "contact" to mapOf("name" to form["name"], "phone" to form["phone"], "email" to form["email"]), "date" to form["date"], "time" to form["time"], "duration" to (form["duration"]?.toIntOrNull() ?: 0)) + appointment.filterKeys { it in listOf("request", "booking", "version") } + if (appointment.text("id").isBlank()) emptyMap() else mapOf("appointment" to appointment["id"])) }
    }
    // The request id is remembered per action, so recompositions reuse it and a new action gets a
    // fresh one.
    deskAction?.let { action ->
        val requestId = remember(action) { newId() }
        // Any action other than "cancel" here is a rejection.
        val message = if (action.text("action") == "cancel") "Se cancelará la cita seleccionada." else "Se rechazará esta solicitud."
        ConfirmAction("Confirmar operación", message, feature, { deskAction = null }) { call(action + mapOf("requestId" to requestId)) }
    }
}

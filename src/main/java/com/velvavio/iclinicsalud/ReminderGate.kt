/*
 * Puts a reminder prompt in front of starting a new appointment, then opens a booking form for the
 * selected patient. NewAppointmentAction reads the current user's workspace settings and
 * appointments through model.repo. It continues straight away, or shows a dialog whose "Activar"
 * choice opens a form that saves reminder hours before continuing. PatientAppointmentAction uses
 * that gate to reveal a time-slot form, books through reception or directly, then moves to the
 * agenda screen.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun NewAppointmentAction(label: String, model: ClinicModel, s: UiState, enabled: Boolean = true, onContinue: () -> Unit) {
    val feature = featureState()
    // Both flags are keyed on s.workspace, so switching workspace resets them to false and closes
    // any open dialog or reminder form.
    val asked = remember(s.workspace) { mutableStateOf(false) }
    val requested = remember(s.workspace) { mutableStateOf(false) }
    FeatureStatus(feature)
    Action(label, enabled && !feature.busy, {
        feature.run {
            val settings = model.repo.get("workspaces/${s.workspace}/settings/${model.repo.currentUid}") ?: emptyMap()
            // Only appointments whose professional equals the current uid count, so a workspace
            // holding just other professionals' appointments still triggers the prompt.
            val hasAppointments = model.repo.list("workspaces/${s.workspace}/appointments").any {
                text(it, "professional") == model.repo.currentUid
            }
            // Only ask about reminders when the professional has no appointments yet and reminders are off
            if (hasAppointments || obj(settings, "appReminders")["enabled"] == true) onContinue()
            else asked.value = true
        }
    })
    // Every way out of the dialog clears asked, but only "Continuar sin activar" calls onContinue,
    // so dismissing it by tapping outside cancels the action.
    if (asked.value) AlertDialog(onDismissRequest = { asked.value = false },
        confirmButton = { TextButton({ asked.value = false; requested.value = true }) { Text("Activar") } },
        dismissButton = { TextButton({ asked.value = false; onContinue() }) { Text("Continuar sin activar") } },
        title = { Text("Activa recordatorios de citas") },
        text = { Text("Puedes activar avisos para ti y para tus pacientes o continuar sin recordatorios.") })
    if (requested.value) {
        val hoursFormFields = listOf(Input("hours", "Antelación", "24", listOf(1, 2, 6, 12, 24).map { it.toString() to "$it horas" }))
        NativeForm("Activar recordatorios", hoursFormFields, feature, { requested.value = false }) { values, _ ->
            val hours = values["hours"]!!.toInt()
            // Hours must be one of the offered options, so "6" passes and any other value throws
            // inside the submission.
            require(hours in listOf(1, 2, 6, 12, 24)); val path = "workspaces/${s.workspace}/settings/${model.repo.currentUid}"; val settings = model.repo.get(path) ?: emptyMap()
            // Existing settings are kept except "id", and appReminders is replaced as a whole, for
            // example with enabled true and hours 24.
            model.repo.put(path, settings.filterKeys { it != "id" } + mapOf("appReminders" to mapOf("enabled" to true, "hours" to hours)))
            onContinue()
        }
    }
}

@Composable fun PatientAppointmentAction(model: ClinicModel, s: UiState) {
    // show is keyed on the patient id, so choosing another patient closes the form.
    val feature = featureState(); val selected = s.patient?.let { text(it, "id") }; val show = remember(selected) { mutableStateOf(false) }
    NewAppointmentAction("Agendar cita para este paciente", model, s, !s.loading) { show.value = true }
    if (show.value) TimeSlotForm("Nueva cita", listOf(Input("date", "Fecha", today()), Input("time", "Hora disponible", ""), Input("duration", "Duración (min)",
        agendaDurations(s.settings).first().toInt().toString(), listOf(15, 30, 45, 60, 90, 120).map { it.toString() to "$it min" })), feature, { show.value = false },
        { v -> model.repo.availableTimes(s.workspace, v) }, { v -> model.repo.gapWarning(s.workspace, v) }, true) { v, id ->
        val patient = s.patient ?: error("Selecciona un paciente")
        // With reception enabled, a "book" request goes to clinicReception instead of booking
        // directly, and both paths reuse the form's id for deduplication.
        if (s.org?.get("receptionEnabled") == true) model.repo.call("clinicReception", mapOf("action" to "request", "org" to text(s.org, "id"), "workspace" to s.workspace,
            "patient" to text(patient, "id"), "requestId" to id, "date" to v["date"], "time" to v["time"], "duration" to v["duration"]!!.toInt(), "operation" to "book"))
        else model.repo.bookSeries(s.workspace, mapOf("patient" to text(patient, "id"), "date" to v["date"], "time" to v["time"], "duration" to v["duration"]!!.toInt(),
            "type" to "Seguimiento", "status" to "confirmed"), operationId = id)
        // The agenda screen opens only after the booking call returns without throwing.
        model.screen("agenda")
    }
}

/*
 * Shows a patient's appointments with any pending schedule change, plus recent notices, and sends
 * cancel, accept or reject actions through repository.call("appointmentChanges").
 * DemoStore.appointmentChanges answers the same actions against the in-memory store. The screen
 * reloads the list whenever state.revision or the user changes. Each action passes the appointment
 * version and pending change id it last loaded. The store handler uses versions to spot stale
 * proposals and bumps the version on each change it writes.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

@Composable
fun PatientAppointments(repository: Repository) {
    val state = featureState(); val data = remember { mutableStateOf<Map<String,Any?>>(emptyMap()) }
    // Keyed on the user and the demo store, so switching either drops any open history selection.
    val selected = remember(repository.currentUid, repository.demoStore) { mutableStateOf<Map<String, Any?>?>(null) }
    selected.value.takeIf { repository.demoStore == null }?.let { AppointmentHistoryDialog(repository, text(it, "workspace"), text(it, "id")) { selected.value = null } }
    // Holds the appointment plus the action type; while non-null, the confirmation dialog below is
    // shown.
    var action by remember { mutableStateOf<Pair<Map<String, Any?>, String>?>(null) }
    // Only a timeout is turned into a readable error; other failures propagate unchanged.
    LaunchedEffect(state.revision, repository.currentUid) { state.run { data.value = try { withTimeout(30000) { repository.call("appointmentChanges", mapOf("action" to "list")) } } catch (e: TimeoutCancellationException) { throw IllegalStateException("La consulta tarda demasiado. Comprueba tu conexión y reintenta.") } } }; FeatureStatus(state); Panel("Mis citas y cambios pendientes") {
        TextButton({ state.revision++ }, enabled = !state.busy) { Text("Actualizar") }
        // Busy takes precedence over error, and error over the empty message; rows from the last
        // successful load are still listed below.
        if (state.busy) Text("Cargando tus citas…") else if (state.error.isNotBlank()) Text("No se pudieron cargar tus citas. Pulsa Actualizar para reintentar.") else if (rows(data.value,"appointments").isEmpty()) Text("No hay citas vinculadas a esta cuenta.")
        // Cancel appears only for confirmed future appointments; accept and reject appear only for
        // a non-empty pending change on a future appointment.
        rows(data.value,"appointments").forEach { item -> val change=obj(item,"pendingChange"); Text("${text(item,"center")} · ${text(item,"specialty")}"); Text("${displayDate(text(item,"date"))} ${text(item,"time")} · ${number(item,"duration")} min"); Text(appointmentDisplayStatus(item)); if (repository.demoStore == null) TextButton({ selected.value = item }) { Text("Ver historial") }; if (text(item,"status")=="confirmed" && appointmentFuture(item)) TextButton({ action = item to "cancel" }, enabled = !state.busy) { Text("Cancelar cita") }; if (change.isNotEmpty() && appointmentFuture(item)) { Text("Nuevo horario propuesto: ${displayDate(text(change,"date"))} ${text(change,"time")} · ${number(change,"duration")} min"); Text("La cita original se mantiene hasta que aceptes. Comprobaremos que el nuevo horario siga libre."); TextButton({ action = item to "accept" }, enabled=!state.busy) { Text("Aceptar nuevo horario") }; TextButton({ action = item to "reject" }, enabled=!state.busy) { Text("Rechazar cambio") } }; HorizontalDivider() }
    }
    // Unknown notice types get the generic label; timestamps are parsed as ISO-8601 instants in
    // the device zone, and the raw text is shown when parsing fails.
    Panel("Avisos recientes") { val labels=mapOf("appointment-created" to "Nueva cita", "appointment-updated" to "Cita modificada", "appointment-cancelled" to "Cita anulada", "appointment-proposal" to "Cambio pendiente de aceptación", "appointment-response" to "Respuesta a un cambio de cita", "reminder" to "Recordatorio de cita", "chat" to "Nuevo mensaje", "document" to "Nuevo documento", "order" to "Pedido actualizado"); if (rows(data.value,"notices").isEmpty()) Text("Sin avisos recientes."); rows(data.value,"notices").forEach { notice -> Text(labels[text(notice,"type")] ?: "Aviso de la app"); Text(runCatching { java.time.Instant.parse(text(notice,"at")).atZone(java.time.ZoneId.systemDefault()).format(java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")) }.getOrDefault(text(notice,"at"))) } }
    // Any type other than cancel or accept is treated as reject, both in the wording and in the
    // action sent.
    action?.let { (item, type) -> ConfirmAction(if(type=="cancel")"Cancelar cita" else if(type=="accept")"Aceptar nuevo horario" else "Rechazar cambio", when(type){"cancel"->"Se cancelará tu cita y se avisará al especialista. Esta acción no se puede deshacer."; "accept"->"Se sustituirá tu horario anterior por el propuesto."; else->"Se mantendrá tu cita original."}, state, { action = null }) { repository.call("appointmentChanges", mapOf("action" to type, "version" to number(item,"version"), "workspace" to text(item,"workspace"), "appointment" to text(item,"id"), "change" to text(obj(item,"pendingChange"),"id"))) } }
}

fun DemoStore.appointmentChanges(d: Map<String,Any?>): Map<String,Any?> {
    // Only appointments of patients shared with the current user are listed. A pending change is
    // kept only when the appointment is confirmed and the change version equals the appointment
    // version, otherwise it becomes null. Notices are always empty here.
    if (text(d,"action")=="list") return mapOf("appointments" to list("shares","recipient",uid).flatMap{share -> val workspace=text(share,"workspace"); list("workspaces/$workspace/appointments","patient",text(share,"patientId")).map{ it + mapOf("workspace" to workspace, "center" to text(share,"center"), "specialty" to text(share,"specialty"), "pendingChange" to obj(it,"pendingChange").takeIf { _ -> text(it,"status")=="confirmed" && number(obj(it,"pendingChange"),"version")==number(it,"version") })}}, "notices" to emptyList<Any>())
    // An unknown appointment fails through checkNotNull before any action is handled.
    val w=text(d,"workspace"); val ref="workspaces/$w/appointments/${text(d,"appointment")}"; val a=checkNotNull(get(ref)){"Cita no disponible"}; val change=obj(a,"pendingChange")
    if (text(d,"action") in listOf("cancel", "professionalCancel")) {
        if (!appointmentFuture(a)) throw IllegalArgumentException("Las citas pasadas no se pueden cancelar")
        // Only the appointment's own professional using professionalCancel skips the share check.
        if (!(text(d,"action")=="professionalCancel" && text(a,"professional")==uid)) require(list("shares","recipient",uid).any{text(it,"workspace")==w && text(it,"patientId")==text(a,"patient")}){"Sin acceso"}
        // Removes the event matching both id and workspace from the professional's day, then marks
        // the appointment cancelled. No version is compared for cancellation.
        val day="calendars/${text(a,"professional")}/days/${text(a,"date")}"; put(day,mapOf("events" to rows(get(day)?:emptyMap(),"events").filterNot{text(it,"id")==text(d,"appointment") && text(it,"workspace")==w})); patch(ref,mapOf("status" to "cancelled", "pendingChange" to null,"cancelledByPatient" to (text(d,"action")=="cancel"), "version" to number(a,"version")+1)); return mapOf("status" to "cancelled")
    }
    if (text(d,"action") == "propose") {
        // The caller's version must match, so a proposal based on a stale copy is refused.
        require(number(a,"version")==number(d,"version")){"La cita ha cambiado"}; require(text(a,"professional")==uid){"Solo puedes modificar tus citas"}
        // A change whose version differs from the appointment's is stale and may be replaced.
        // Example: version 3 with change version 3 blocks, while version 5 with change version 3
        // does not.
        require(change.isEmpty() || number(change,"version")!=number(a,"version")){"Ya hay un cambio pendiente"}
        // The proposal's own id would overwrite the appointment id in the merge, so the
        // appointment id is put back for validation.
        val requested=mapOf("id" to newId(),"date" to d["date"],"time" to d["time"],"duration" to d["duration"],"version" to number(a,"version")+1);val requestedAppointment=a+requested+mapOf("id" to text(a,"id"),"workspace" to w)
        // Checked against the professional's events on the new date with the workspace margin; the
        // calendar itself changes only on accept.
        validateAppointment(requestedAppointment,mapOf("margin" to number(get("workspaces/$w/settings/$uid")?:emptyMap(),"margin")),rows(get("calendars/$uid/days/${text(d,"date")}")?:emptyMap(),"events")) ; patch(ref,mapOf("pendingChange" to requested,"version" to requested["version"])); return mapOf("status" to "pending")
    }
    // Any other action, including unknown ones, must target the current proposal by id and version
    // on a confirmed appointment.
    require(text(change,"id")==text(d,"change") && number(change,"version")==number(a,"version") && text(a,"status")=="confirmed"){"La propuesta ha cambiado"}
    val withdraw = text(d,"action") == "withdraw"
    require(if (withdraw) text(a,"professional") == uid else list("shares","recipient",uid).any{text(it,"workspace")==w && text(it,"patientId")==text(a,"patient")}){"Sin acceso"}
    // The appointment's existing event is removed from the target day before validation, so it
    // cannot clash with itself. It is taken off the old day only when the date moves, then
    // re-added with the new slot.
    if (text(d,"action") == "accept") { val professional=text(a,"professional"); val target=change.filterKeys{it=="date"||it=="time"||it=="duration"}; val accepted=a+target; val targetDay="calendars/$professional/days/${text(accepted,"date")}"; val oldDay="calendars/$professional/days/${text(a,"date")}"; val current=rows(get(targetDay)?:emptyMap(),"events").filterNot{text(it,"id")==text(a,"id") && text(it,"workspace")==w}; validateAppointment(accepted + mapOf("workspace" to w),mapOf("margin" to number(get("workspaces/$w/settings/$professional")?:emptyMap(),"margin")),current); if(targetDay!=oldDay){put(oldDay,mapOf("events" to rows(get(oldDay)?:emptyMap(),"events").filterNot{text(it,"id")==text(a,"id") && text(it,"workspace")==w}))}; put(targetDay,mapOf("events" to current+(accepted+mapOf("pendingChange" to null, "version" to number(a,"version")+1)))); patch(ref,accepted) }
    // Every path reaching here clears the proposal and bumps the version; unknown actions report
    // rejected.
    patch(ref,mapOf("pendingChange" to null, "version" to number(a,"version")+1)); return mapOf("status" to if (text(d,"action")=="accept") "accepted" else if (withdraw) "withdrawn" else "rejected")
}

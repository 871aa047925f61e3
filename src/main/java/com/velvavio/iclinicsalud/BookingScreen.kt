/*
 * Shows bookable appointment slots and pending booking requests for one workspace, with one mode
 * for patients and another for professionals. A LaunchedEffect asks the "agendaAvailability" call
 * to "list" slots and requests, and stores the result in local state. Buttons set addingSlot,
 * requestedSlot or cancellingRequest, and each of these opens its own dialog. Each dialog does its
 * remote work inside a shared FeatureState, whose busy flag turns off the buttons and whose
 * revision counter forces a reload. requestSlot builds the payload for a patient's booking
 * request, and PatientBookingForm collects that request's fields.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

/**
 * Sends a "request" action for a slot. The slot's own time is used unless another time is given.
 * The slot id is added only when slot["manual"] is exactly true, so a manual slot with id "a1"
 * sends "slot" to "a1" and other slots send no "slot" key.
 */
suspend fun Repository.requestSlot(
    slot: Map<String, Any?>,
    name: String,
    phone: String,
    time: String = slot.text("time"),
    forOther: Boolean = false,
    relationship: String = ""
) {
    call("agendaAvailability", mapOf("action" to "request", "workspace" to slot.text("workspace"), "professional" to slot.text("professional"), "date" to slot.text("date"), "time" to time, "duration" to slot.number("duration"), "name" to name, "phone" to phone, "forOther" to forOther, "relationship" to relationship) + if (slot["manual"] == true) mapOf("slot" to slot.text("id")) else emptyMap())
}

/**
 * Renders the screen. The professional flag switches between the patient view, which has a date
 * picker, own appointments and a "request" button, and the professional view, which has
 * publishing, review and deletion.
 */
@Composable
fun BookingScreen(model: ClinicModel, s: UiState, professional: Boolean = false) {
    // Starts at today(). Only the patient date picker changes it, and each change re-keys the
    // loading effect.
    var requestedDate by remember { mutableStateOf(today()) }
    // Filled only when a patient taps "Solicitar cita". It is read once as the starting values of
    // PatientBookingForm.
    var ownProfile by remember { mutableStateOf(emptyMap<String, Any?>()) }
    val repo = model.repo
    val screenState = featureState()
    var availableSlots by remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    var publicationRequests by remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    // Holds either an offered slot, set by a patient, or a pending request row, set by "Revisar
    // solicitud". The confirm dialog then books using that row's id.
    var requestedSlot by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var addingSlot by remember { mutableStateOf(false) }
    var cancellingRequest by remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Any change to workspace, mode or date reloads the list. Incrementing screenState.revision
    // through "Reintentar" reloads with unchanged parameters.
    LaunchedEffect(s.workspace, professional, requestedDate, screenState.revision) {
        screenState.run {
            val response = repo.call("agendaAvailability", mapOf("action" to "list", "workspace" to s.workspace, "date" to requestedDate, "professional" to professional))
            // A missing key leaves its list empty.
            availableSlots = response["slots"] as? List<Map<String, Any?>> ?: emptyList()
            publicationRequests = response["requests"] as? List<Map<String, Any?>> ?: emptyList()
        }
    }
    if(!professional){
        PageHeading("Mis citas","Consulta tus citas y responde a los cambios de horario.")
        PatientAppointments(repo)
    }
    if(!professional) ClinicalDate("Consultar disponibilidad",requestedDate,{requestedDate=it})
    FeatureStatus(screenState)
    if(screenState.error.isNotBlank()) TextButton({screenState.revision++}){Text("Reintentar")}
    // Checking busy and error keeps this empty message hidden while a load is in flight or has
    // failed.
    if(!professional&&!screenState.busy&&screenState.error.isBlank()&&publicationRequests.isEmpty()) Text("No tienes solicitudes de reserva pendientes.")
    if(professional) Action("Publicar hueco y avisar",!screenState.busy){addingSlot=true}
    publicationRequests.forEach { row ->
        Panel("${row.text("date")} · ${row.text("time")}") {
            Text(appointmentDisplayStatus(row))
            if(professional){Text(row.text("name"));if(row["forOther"]==true){Text("Para otra persona · ${row.text("relationship")} · contacto: ${row.text("email").ifBlank{row.text("phone")}}")}}
            // Patients may ask to cancel only a request that is still "pending" and still in the
            // future.
            if(!professional&&row.text("status")=="pending"&&appointmentFuture(row)) TextButton({cancellingRequest=row},enabled=!screenState.busy){Text("Solicitar cancelación")}
            // When the organisation has receptionEnabled set to true, professionals see only a
            // label. Otherwise, only the professional who owns the request gets buttons.
            if(professional&&appointmentFuture(row)&&row.text("status") in listOf("pending","cancel-requested")) {
                if(s.org?.get("receptionEnabled")==true) Text("Gestionada por recepción")
                else if(row.text("professional")==repo.currentUid){
                    // A "cancel-requested" row opens the same confirmation as a cancellation. Its
                    // title then reads "Cancelar cita" because the status is not "pending".
                    if(row.text("status")=="cancel-requested") TextButton({cancellingRequest=row},enabled=!screenState.busy){Text("Aceptar o rechazar")}
                    else {NewAppointmentAction("Revisar solicitud",model,s,!screenState.busy){requestedSlot=row};TextButton({cancellingRequest=row},enabled=!screenState.busy){Text("Cancelar cita")}}
                }
            }
        }
    }
    // Sorts on the date text followed by the time text, so slots on the same date are ordered by
    // their time strings.
    availableSlots.sortedBy { it.text("date") + it.text("time") }.forEach { slot ->
        Panel("${slot.text("center")} · ${slot.text("specialty")}") {
            Text("${slot.text("date")} ${slot.text("time")} · ${slot.number("duration")} min")
            if(slot["afterClosing"]==true) Text("Termina después del cierre · pendiente de aceptación")
            if(!professional) Action("Solicitar cita",!screenState.busy){screenState.run{
                    // Loads the patient's member record before setting requestedSlot. As a result,
                    // the form composes with the profile already in place.
                    ownProfile=repo.get("workspaces/${slot.text("workspace")}/members/${repo.currentUid}").orEmpty()
                    requestedSlot=slot
                }}
            else if(slot.text("professional")==repo.currentUid) TextButton({
                screenState.run{ withdrawSlotAndSave(repo, slot, screenState) }
            },enabled=!screenState.busy){Text("Eliminar")}
        }
    }
    if(!professional&&availableSlots.isEmpty()&&!screenState.busy) Text("No hay huecos ofrecidos. Contacta con tu especialista para consultar disponibilidad.")
    // The form defaults to today, 10:00 and 30 minutes.
    if(addingSlot) NativeForm("Publicar hueco y avisar",listOf(Input("date","Fecha",today()),Input("time","Hora","10:00"),Input("duration","Duración en minutos","30")),screenState,{addingSlot=false}){values,requestId->
        require(values["date"].orEmpty()>=today()){"Elige una fecha actual o futura"}
        // A duration that is not a number becomes 0. The center comes from the organisation's
        // "name", and the status starts as "available".
        val published=mapOf("workspace" to s.workspace,"professional" to repo.currentUid,"center" to s.org?.text("name"),"specialty" to s.specialty,"date" to values["date"],"time" to values["time"],"duration" to (values["duration"]?.toIntOrNull()?:0),"status" to "available")
        repo.call("agendaAvailability",published+mapOf("action" to "publish","requestId" to requestId))
    }
    requestedSlot?.let{slot->
        if(professional){
            val patientOptions=s.patients.map{it.text("id") to it.text("name")}
            val inputs=if(professional) listOf(Input("patient","Ficha del paciente","",patientOptions))
            else listOf(Input("name","Nombre"),Input("phone","Teléfono"))+if(!professional&&slot["manual"]!=true) listOf(Input("requestedTime","Hora solicitada · sujeta a confirmación",slot.text("time"))) else emptyList()
            NativeForm(if(professional) "Confirmar solicitud" else "Solicitar cita",inputs,screenState,{requestedSlot=null},true
            ){values,requestId->
                if(professional){
                    // The chosen value must match the id of an existing patient record, or
                    // confirmation stops with a message.
                    require(s.patients.any{it.text("id")==values["patient"]}){"Crea o selecciona la ficha de este paciente antes de confirmar"}
                    // Books the request using its own id as bookingId, the request's date, time
                    // and duration, and status "confirmed". It then moves to the agenda screen.
                    repo.bookSeries(s.workspace,mapOf("bookingId" to slot.text("id"),"patient" to values["patient"],"date" to slot["date"],"time" to slot["time"],"duration" to slot["duration"],"type" to "Reserva","status" to "confirmed"),1,7,requestId)
                    model.screen("agenda")
                } else repo.requestSlot(slot,values["name"].orEmpty(),values["phone"].orEmpty(),values["requestedTime"]?:slot.text("time"))
            }
        } else {
            PatientBookingForm(slot,ownProfile,screenState,{requestedSlot=null}){name,phone,time,forOther,relationship->
                repo.requestSlot(slot,name,phone,time,forOther,relationship)
            }
        }
    }
    // The wording depends on mode and status: "pending" for a professional means reject, any other
    // status for a professional means cancel, and a patient only asks for cancellation.
    cancellingRequest?.let{row->
        ConfirmAction(if(professional&&row.text("status")=="pending") "Rechazar solicitud"else if(professional) "Cancelar cita" else "Solicitar cancelación",if(professional&&row.text("status")=="pending")"Se rechazará esta solicitud de reserva." else if(professional)"Se cancelará la solicitud o su cita vinculada." else "La especialidad recibirá tu solicitud.",screenState,{cancellingRequest=null}){
            // Patients only send a "cancelRequest" action. The professional branch below decides
            // locally how to close the row.
            if(!professional) repo.call("agendaAvailability",mapOf("action" to "cancelRequest","booking" to row.text("id")))
            else {
                // Cancel the linked appointment when it exists, otherwise close the booking request itself
                val appointment=repo.get("workspaces/${s.workspace}/appointments/${row.text("id")}")
                val status="cancelled"
                // The appointment is looked up under the same id as the booking. If found, it is
                // rebooked with status "cancelled", and the link to the booking is kept.
                if(appointment!=null) repo.bookSeries(s.workspace,appointment+mapOf("status" to "cancelled","bookingId" to row.text("id")),1,7)
                else if(repo.demoStore==null) repo.call("clinicalAgenda",mapOf("action" to "closeBooking","booking" to row.text("id"),"status" to if(row.text("status")=="pending") "rejected" else status))
                else repo.patch("bookings/${row.text("id")}",mapOf("status" to if(row.text("status")=="pending") "rejected" else status))
            }
        }
    }
}

/**
 * A dialog that collects a patient's booking request and passes its five values to save. The
 * dialog closes only after save returns.
 */
@Composable private fun PatientBookingForm(
    slot:Map<String,Any?>,
    profile:Map<String,Any?>,
    screenState:FeatureState,
    dismiss:()->Unit,
    save:suspend (String,String,String,Boolean,String)->Unit
) {
    // All fields use remember without keys, so profile and slot values are read only when the
    // dialog first composes.
    var forAnotherPerson by remember{mutableStateOf(false)}
    var name by remember{mutableStateOf(profile.text("name"))}
    var phone by remember{mutableStateOf(profile.text("phone"))}
    var requestedTime by remember{mutableStateOf(slot.text("time"))}
    var relationship by remember{mutableStateOf("")}

    Dialog(onDismissRequest = dismiss) {
        Surface(shape = MaterialTheme.shapes.large) {
            Column(
                Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Solicitar cita", style = MaterialTheme.typography.headlineSmall)
                Text("${slot.text("center")} · ${slot.text("date")} ${slot.text("time")}")
                Row(verticalAlignment = Alignment.Top) {
                    Checkbox(forAnotherPerson, {
                        forAnotherPerson = it
                        // Ticking the box clears the name so another person can be entered.
                        // Unticking restores the profile name. The relationship is cleared either
                        // way, while the phone is kept.
                        name = if(it) "" else profile.text("name")
                        relationship = ""
                    })
                    Text("Solicitar para otra persona")
                }
                OutlinedTextField(name, {name = it}, label = {
                    Text("Nombre")
                })
                OutlinedTextField(phone, {phone = it}, label = {
                    Text("Teléfono")
                })
                if(forAnotherPerson) OutlinedTextField(relationship,{relationship=it},label={Text("Parentesco, dependencia o autorización")})
                // Manual slots hide the time field, so requestedTime stays equal to the slot's own
                // time.
                if(slot["manual"] != true) OutlinedTextField(requestedTime,{requestedTime=it},label={Text("Hora solicitada · sujeta a confirmación")})
                Text("Tu cuenta realiza la solicitud. No concede acceso a la historia clínica de otra persona.",style=MaterialTheme.typography.bodySmall)
                FeatureStatus(screenState)
                // dismiss comes after save in the same block. If save throws, dismiss is skipped
                // and the dialog stays open.
                Button({screenState.run{save(name,phone,requestedTime,forAnotherPerson,relationship);dismiss()}},enabled=!screenState.busy){Text("Enviar solicitud")}
                TextButton(dismiss,enabled=!screenState.busy){Text("Cancelar")}
            }
        }
    }
}

/*
 * Renders the REMPe electronic-prescription screen for the current patient, keeping the access
 * ticket and its expiry time in private shared preferences per user, workspace and patient. On
 * entry, one effect drops an expired ticket and loads availability and identity fields. The form
 * then imports the patient through call, which returns a login URL, a ticket and an expiry. While
 * a ticket is valid and selected stays true, a second effect refreshes prescriptions every minute,
 * and the list at the end renders them. All state is remembered under key, so switching patient,
 * workspace or user starts empty.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

@Composable
fun RempeScreen(model: ClinicModel, state: UiState, export: (Map<String, Any?>, ByteArray?) -> Unit) {
    // Without a patient nothing is composed, so every later line may treat patient as non-null.
    val patient = state.patient ?: return
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val userKey = model.repo.auth.currentUser?.uid.orEmpty()
    // For example, uid u1, workspace w and patient id p7 give u1:w:p7; the ticket is stored under
    // that key and its expiry under u1:w:p7:expires.
    val key = listOf(userKey, state.workspace, text(patient, "id")).joinToString(":")
    val tickets = remember(key) { context.getSharedPreferences("rempe-tickets", Context.MODE_PRIVATE) }
    val storedExpiry = remember(key) { mutableStateOf(tickets.getLong("$key:expires", 0)) }
    val selected = remember(key) { mutableStateOf(true) }
    val feature = featureState(); val uriHandler = LocalUriHandler.current
    val ready = remember(key) { mutableStateOf(false) }; val loading = remember(key) { mutableStateOf(false) }
    val name = remember(key) { mutableStateOf("") }; val surname1 = remember(key) { mutableStateOf("") }
    val surname2 = remember(key) { mutableStateOf("") }; val gender = remember(key) { mutableStateOf("") }
    val doc = remember(key) { mutableStateOf("DNI") }; val consulta = remember(key) { mutableStateOf("") }
    val ok = remember(key) { mutableStateOf(false) }
    val initialExpiry = storedExpiry.value
    // A stored ticket is read only while its expiry lies in the future. With no stored expiry the
    // default 0 leaves ticket empty, so neither the ticket actions nor polling appear.
    val ticket = remember(key) { mutableStateOf(if (initialExpiry <= System.currentTimeMillis()) "" else tickets.getString(key, "").orEmpty()) }
    val loginUrl = remember(key) { mutableStateOf("") }; val canExport = remember(key) { mutableStateOf(false) }; val prescriptions = remember(key) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    // The same request and reload as rempeCall and refresh in RempeSession.kt: a reply for
    // another session is never applied, and new prescriptions or a failure stop the polling, whose
    // effect is keyed on selected.
    suspend fun call(action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> = rempeCall(model, state, patient, action, data)
    suspend fun refresh() = refresh(feature, ticket, model, state, patient, prescriptions, selected)
    LaunchedEffect(key) {
        // Clears the stored pair once expired, so a stale ticket is not read again on a later
        // visit.
        if (storedExpiry.value <= System.currentTimeMillis()) tickets.edit().remove(key).remove("$key:expires").apply()
        // loading becomes true once status has answered or failed (the demo answers "not available"
        // itself). The message below uses it to tell "not enabled" apart from "still checking".
        feature.run { loadStatus(state, model, patient, ready, canExport, name, surname1, surname2, gender, doc, loading) }
    }
    // Poll REMPe for new prescriptions every minute while the ticket is still valid.
    LaunchedEffect(key, ticket.value, selected.value) {
        // The effect restarts whenever ticket or selected changes, so a freshly imported ticket
        // waits a full minute before its first refresh.
        if (!selected.value || ticket.value.isBlank() || !rempeMayPoll(ticket.value, storedExpiry.value, System.currentTimeMillis(), selected.value)) return@LaunchedEffect
        delay(60_000)
        while (System.currentTimeMillis() < storedExpiry.value) {
            // A refresh is skipped, not ended, while status isn't ready, the form is busy or the
            // screen is below RESUMED; the loop keeps ticking until expiry.
            if (ready.value && !feature.busy && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) feature.run { refresh() }
            // Checked again after each refresh, because refresh can clear selected.
            if (!selected.value || ticket.value.isBlank() || !rempeMayPoll(ticket.value, storedExpiry.value, System.currentTimeMillis(), selected.value)) return@LaunchedEffect
            delay(60_000)
        }
    }
    PageHeading("Receta electrónica", "REMPe")
    FeatureStatus(feature)
    // Returning here hides the form and the prescription list until loadStatus sets ready.
    if (!ready.value) { Text(if (loading.value) "Receta electrónica pendiente de habilitación para este profesional y centro." else "Comprobando disponibilidad…"); return }
    Panel("Entorno TEST") {
        Text("Solo pacientes ficticios autorizados. La prescripción y firma se realizan en REMPe.")
        Text("${text(patient, "name")} · ${text(patient, "birth")} · ${text(patient, "dni")}")
        Field("Nombre", name.value, { name.value = it }, enabled = !feature.busy)
        Field("Primer apellido", surname1.value, { surname1.value = it }, enabled = !feature.busy)
        Field("Segundo apellido", surname2.value, { surname2.value = it }, enabled = !feature.busy)
        // Sex is sent as the code on the left, 0 to 3.
        Choose("Sexo", gender.value, listOf("0" to "Hombre", "1" to "Mujer", "2" to "Indeterminado", "3" to "No especificado"), !feature.busy) { gender.value = it }
        Choose("Documento", doc.value, listOf("DNI", "NIE", "PASAPORTE").map { it to it }, !feature.busy) { doc.value = it }
        // The empty id stands for the patient record itself; notes and assessments follow, each
        // labelled date · title.
        Choose("Consulta", consulta.value, listOf("" to "Ficha del paciente") + (rows(patient, "notes") + rows(patient, "assessments")).map { text(it, "id") to "${text(it, "date")} · ${text(it, "title")}" }, !feature.busy) { consulta.value = it }
        Text("Confirmo la identidad de este paciente ficticio y el centro seleccionado")
        Checkbox(ok.value, { ok.value = it }, enabled = !feature.busy)
        Action("Preparar acceso a REMPe", ok.value && !feature.busy) {
            feature.run {
            // Everything from the previous access is cleared first, so a failed import leaves no
            // old ticket, URL or prescriptions behind.
            loginUrl.value = ""; ticket.value = ""; tickets.edit().remove(key).remove("$key:expires").apply(); storedExpiry.value = 0L; prescriptions.value = emptyList(); canExport.value = false
            selected.value = true
            val selectedConsulta = consulta.value
            val payload = mapOf("firstName" to name.value, "lastName" to surname1.value, "lastName2" to surname2.value, "sex" to gender.value, "idType" to doc.value, "consultationId" to selectedConsulta); val out = call("import", payload)
            val url = text(out, "url")
            // error throws, so without a URL no ticket is stored and loginUrl stays empty.
            if (url.isBlank()) { tickets.edit().remove(key).remove("$key:expires").apply(); storedExpiry.value = 0L; error("REMPe no devolvió una dirección de acceso") }
            ticket.value = text(out, "ticket"); val stored = ticket.value
            // commit writes synchronously before the URL is shown. A reply without a numeric
            // expires stores 0, so the poll loop never runs and the ticket is dropped on the next
            // visit.
            val expires = (out["expires"] as? Number)?.toLong() ?: 0L; tickets.edit().putString(key, stored).putLong("$key:expires", expires).commit(); storedExpiry.value = expires
            loginUrl.value = url
            // A warning starting with Acceso preparado leaves canExport false, which hides the PDF
            // download, and shows the captcha message instead.
            if (!text(out, "warning").startsWith("Acceso preparado")) { canExport.value = true; feature.message = "Acceso preparado. Pulsa Abrir REMPe para firmar. Al volver se consultarán las prescripciones." }
            else feature.message = "Acceso preparado. Introduce el captcha REMPe o pulsa Abrir REMPe para firmar manualmente."
        }
        }
        // openUri throws IllegalArgumentException when nothing can handle the URL; that is
        // rethrown as a readable error.
        if (loginUrl.value.isNotBlank()) Action("Abrir REMPe", !feature.busy) { feature.run { try { uriHandler.openUri(loginUrl.value) } catch (e: IllegalArgumentException) { error("No hay una aplicación disponible para abrir REMPe") } } }
        if (ticket.value.isNotBlank()) {
            Action("Actualizar tratamientos al volver", !feature.busy) { feature.run { refresh() } }
            if (canExport.value) Action("Descargar hoja del centro · PDF", !feature.busy) { feature.run {
                val documentPayload = mapOf("ticket" to ticket.value, "type" to "annex")
                // The reply is exported only if its mime is application/pdf and its data is
                // non-blank; otherwise error throws and export is never reached.
                val document = call("document", documentPayload); if (document["mime"] != "application/pdf" || text(document, "data").isBlank()) error("El documento externo no se pudo obtener"); export(document, null)
            } }
        }
    }
    prescriptions.value.forEach { prescription -> Panel(text(prescription, "medicine")) {
        Text(text(prescription, "status") + if (prescription["blocked"] == true) " · Bloqueada cautelarmente" else "")
        if (prescription["confidential"] == true) Text("Confidencial")
        // Dosage type 2 shows the free-text variable dosage. Otherwise the non-blank parts are
        // joined with spaces, so units 1, unit comprimido, a blank period and timeUnit horas give
        // 1 comprimido horas.
        Text(if (text(prescription, "dosageType") == "2") text(prescription, "variableDosage") else listOf(text(prescription, "units"), text(prescription, "unit"), text(prescription, "period"), text(prescription, "timeUnit")).filter { it.isNotBlank() }.joinToString(" "))
        Text(text(prescription, "instructions")); Text(text(prescription, "prescriber"))
    } }
}

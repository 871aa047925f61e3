/*
 * Shows either a waitlist or a resource library, depending on state.screen, and copies a chosen
 * resource into a patient's plans. Rows for the current path load into local state and reload
 * whenever the path or feature.revision changes. The add, edit and assign buttons place a row in
 * the editing or assigning state, which opens a NativeForm. That form writes back through repo.put
 * or assignResource.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.net.URI

/** Appends a library resource with its individual instructions to the patient's plans and saves the patient. */
suspend fun Repository.assignResource(w: String, patient: Map<String, Any?>, source: Map<String, Any?>, instructions: String?, generated: String): Map<String, Any?> {
    // Appends to the patient's existing plans instead of replacing them.
    val plans = rows(patient, "plans") + mapOf("id" to generated, "title" to text(source, "title"), "date" to today(), "fields" to mapOf("Pauta" to instructions, "Recurso" to text(source, "url")))
    // Map plus replaces the existing "plans" key with the extended list and keeps every other
    // patient field as it was.
    return savePatient(w, patient + mapOf("plans" to plans))
}

/**
 * Renders both collections from one layout, and most branches switch on the collection value.
 */
@Composable
fun ResourceScreen(model: ClinicModel, state: UiState, external: (String) -> Unit) {
    val feature = featureState()
    val repo = model.repo
    // Any screen other than "waitlist" counts as resources, but path keeps the raw screen name, so
    // resources are read and written under that screen's own segment.
    val collection = if (state.screen == "waitlist") "waitlist" else "resources"
    val path = "workspaces/${state.workspace}/${state.screen}"
    // Keyed on workspace and screen, so switching either one starts again from an empty list until
    // the next load finishes.
    val rows = remember(state.workspace, state.screen) { mutableStateOf(emptyList<Map<String, Any?>>()) }
    // A null value means no form is open, and an empty map means a new entry with blank fields and
    // a blank id.
    val editing = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val assigning = remember { mutableStateOf<Map<String, Any?>?>(null) }
    // feature.run wraps the load, so a load in progress or a failed load shows through
    // FeatureStatus.
    LaunchedEffect(path, feature.revision) { feature.run { rows.value = repo.list(path) } }
    val category = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    PageHeading(if (collection == "waitlist") "Lista de espera" else SpecialtySchema.library(state.specialty), if (collection == "waitlist") "Pacientes pendientes de un hueco" else "Material para personalizar los planes de cada paciente")
    FeatureStatus(feature)
    if (collection == "resources") {
        Field("Buscar recurso", search.value, { search.value = it })
        // Options come from the distinct categories of the loaded rows, and the blank key means no
        // category filter.
        Choose("Zona / categoría", category.value, listOf("" to "Todas") + rows.value.map { text(it, "category") }.distinct().map { it to it }) { category.value = it }
    }
    // Adding to the waitlist needs at least one patient, because the form requires choosing one.
    Action(if (collection == "waitlist") "Añadir a lista de espera" else "Añadir recurso", !feature.busy && (collection != "waitlist" || state.patients.isNotEmpty())) { editing.value = emptyMap() }
    // Closed waitlist entries are hidden, empty filters match everything, and the title search
    // ignores case.
    rows.value.filter { (collection != "waitlist" || text(it, "status") != "closed") && (category.value.isBlank() || text(it, "category") == category.value) && (search.value.isBlank() || text(it, "title").contains(search.value, true)) }.forEach { row ->
        val title = if (collection == "waitlist") (state.patients.firstOrNull { text(it, "id") == text(row, "patient") }?.let { text(it, "name") } ?: "Paciente") else text(row, "title")
        Panel(title) {
            if (collection == "waitlist") {
                Text(text(row, "preference")); Text("Desde ${text(row, "since")}")
                Action("Buscar hueco", !feature.busy) { model.screen("agenda") }
                // Only status is patched, so the entry drops out through the closed filter once
                // the rows reload.
                Action("Cerrar solicitud", !feature.busy) { feature.run { repo.patch("$path/${text(row, "id")}", mapOf("status" to "closed")); feature.saved() } }
            } else {
                Text(text(row, "category")); Text(text(row, "description"))
                if (text(row, "url").startsWith("https://")) TextButton(onClick = { external(text(row, "url")) }) { Text("Abrir recurso") }
                Action("Editar recurso", !feature.busy) { editing.value = row }
                Action("Asignar a paciente", !feature.busy && state.patients.isNotEmpty()) { assigning.value = row }
            }
        }
    }
    editing.value?.let { source ->
        val title = if (collection == "waitlist") "Lista de espera" else "Recurso profesional"
        val fields = if (collection == "waitlist") listOf(
            Input("patient", "Paciente", text(source, "patient"), state.patients.map { text(it, "id") to text(it, "name") }),
            Input("preference", "Días y franjas preferidas", text(source, "preference"), multiline = true)
        ) else listOf(
            Input("title", "Título", text(source, "title")),
            Input("category", "Categoría", text(source, "category")),
            Input("description", "Descripción y pauta", text(source, "description"), multiline = true),
            Input("url", "Enlace HTTPS", text(source, "url"))
        )
        NativeForm(title, fields, feature, close = { editing.value = null }, agendaSubmission = true) { value, generated ->
            if (collection == "waitlist") {
                require(state.patients.any { text(it, "id") == value["patient"] }) { "Selecciona un paciente" }
                // Editing keeps the row's id, while a new entry gets the generated id. Each save
                // resets since to today and status to waiting.
                repo.put("$path/${text(source, "id").ifBlank { generated }}", value + mapOf("since" to today(), "status" to "waiting"))
            } else {
                require(!value["title"].isNullOrBlank()) { "Indica el título" }
                require(value["url"].isNullOrBlank() || runCatching { val uri = URI(value["url"]!!); uri.scheme == "https" && !uri.host.isNullOrBlank() }.getOrDefault(false)) { "Usa un enlace HTTPS válido" }
                repo.put("$path/${text(source, "id").ifBlank { generated }}", value)
            }
        }
    }
    assigning.value?.let { source ->
        val fields = listOf(Input("patient", "Paciente", "", state.patients.map { text(it, "id") to text(it, "name") }), Input("instructions", "Pauta individual", text(source, "description"), multiline = true))
        NativeForm("Personalizar para el paciente", fields, feature, close = { assigning.value = null }, agendaSubmission = true) { value, generated ->
            val patient = repo.get("workspaces/${state.workspace}/patients/${value["patient"]}") ?: error("Selecciona un paciente")
            // The instructions start from the resource description.
            repo.assignResource(state.workspace, patient, source, value["instructions"], generated)
        }
    }
}

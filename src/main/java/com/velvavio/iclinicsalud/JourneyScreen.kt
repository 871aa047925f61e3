/*
 * Composable clinic screens: a daily journey or activity dashboard, a patient's file list, and a
 * patient summary. Each screen keeps list state in `remember`, keyed on workspace and patient, so
 * the list clears when a key changes. It then fills the list from `model.repo` inside a
 * `LaunchedEffect` wrapped in `feature.run`, and renders from that state plus `UiState`. Records
 * are untyped maps read through `text`, `number` and `rows`, and a missing field is read as blank.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Display names for every professional in the appointments plus the current user.
suspend fun Repository.professionalNames(
    w: String,
    appointments: List<Map<String, Any?>>
): Map<String, String> {
    // The current user is always added, so their label exists even with no appointments. Blank ids
    // are dropped and duplicates collapse, so each id is fetched once.
    val ids = (appointments.map { a -> text(a, "professional") } + currentUid)
        .filter { it.isNotBlank() }
        .distinct()
    // Settings documents are fetched one at a time. A missing document becomes an empty map, which
    // gives a blank name and falls back to a default: for example, the current user with no saved
    // name gets "Mi agenda".
    return ids.associateWith { id ->
        text(get("workspaces/$w/settings/$id") ?: emptyMap(), "name")
            .ifBlank { if (id == currentUid) "Mi agenda" else "Profesional del equipo" }
    }
}

@Composable
fun JourneyScreen(model: ClinicModel, s: UiState, activity: Boolean = false) {
    val repo = model.repo
    val feature = featureState()
    // Keyed on the workspace, so switching workspace clears stale appointments before the effect
    // reloads them.
    var appointments by remember(s.workspace) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var names by remember(s.workspace) { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Reruns on a workspace change or a new `feature.revision`. Names are loaded after
    // appointments because they are derived from the appointment list.
    LaunchedEffect(s.workspace, feature.revision) {
        feature.run {
            appointments = repo.list("workspaces/${s.workspace}/appointments")
            names = repo.professionalNames(s.workspace, appointments)
        }
    }
    PageHeading(
        if (activity) "Actividad de ${s.specialty}" else "Mi jornada",
        (s.org?.let { text(it, "name") } ?: "") + " \u00b7 " + displayDate(today())
    )
    FeatureStatus(feature)
    // Dates must equal `today()` exactly. Times sort as strings, so "09:30" comes before "10:00"
    // only when hours are zero-padded.
    val today = appointments.filter { text(it, "date") == today() }.sortedWith(compareBy { text(it, "time") })
    // Activity mode counts every stored appointment, while journey mode counts only today's.
    val visible = if (activity) appointments else today
    // The first metric excludes cancelled appointments. The patient and note counts cover all of
    // `s.patients` regardless of mode.
    val metrics = listOf(
        (if (activity) "Citas registradas" else "Citas de hoy") to visible.count { text(it, "status") != "cancelled" }.toString(),
        "Por confirmar" to visible.count { text(it, "status") == "pending" }.toString(),
        "Pacientes" to s.patients.size.toString(),
        "Evoluciones" to s.patients.sumOf { p -> rows(p, "notes").size }.toString()
    )
    // Four metrics give two rows of two, and `weight(1f)` makes both cells equal width.
    metrics.chunked(2).forEach { pair ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            pair.forEach { (label, value) ->
                Column(Modifier.weight(1f)) {
                    Panel("") { Text(label, color = teal, fontSize = 13.sp); Text(value, fontSize = 28.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
    Action(
        "Abrir agenda y nueva cita",
        enabled = !feature.busy
    ) { model.screen("agenda") }
    if (!activity) {
        PageHeading("Agenda de hoy")
        if (today.isEmpty()) Panel("") { Text("No hay citas para hoy.") }
        today.forEach { a ->
            val patient = s.patients.find { text(it, "id") == text(a, "patient") }
            // A professional with no resolved name shows as an empty string.
            val professional = names[text(a, "professional")].orEmpty()
            // The card gets a click handler only when the patient is found in `s.patients`;
            // otherwise it gets null.
            AppointmentCard(a, patient, professional, patient?.let { p -> { model.patient(p) } })
        }
        PageHeading("Seguimiento de pacientes")
        s.patients.forEach { p ->
            Panel(text(p, "name")) {
                Text(text(p, "reason"))
                TextButton({ model.patient(p) }) { Text("Abrir ficha") }
            }
        }
    } else {
        Panel("Actividad por estado") {
            // Only these three statuses are listed, since pending is already shown as a metric.
            listOf("confirmed", "completed", "cancelled").forEach { status ->
                val count = visible.count { text(it, "status") == status }
                Text("${statusLabels[status]}: $count")
            }
        }
    }
}

@Composable
fun PatientFiles(
    model: ClinicModel,
    s: UiState,
    export: (Map<String, Any?>, ByteArray) -> Unit,
    upload: () -> Unit
) {
    val repo = model.repo
    val feature = featureState()
    var files by remember(s.workspace, s.patient?.let { text(it, "id") }) {
        mutableStateOf<List<Map<String, Any?>>>(emptyList())
    }
    // The list is cleared when the patient id changes and reloaded when the patient or the
    // patient's version changes, so new uploads appear.
    LaunchedEffect(s.workspace, s.patient?.let { text(it, "id") }, s.patient?.let { number(it, "version") }) {
        feature.run {
            // Requires a selected patient, because `s.patient!!` throws if none is set.
            files = repo.list("workspaces/${s.workspace}/files", "patient", text(s.patient!!, "id"))
                .filter { text(it, "purpose") == "patient-file" }
        }
    }
    PageHeading(
        "Archivos del paciente",
        "Informes, consentimientos, radiograf\u00edas y documentos adjuntos"
    )
    FeatureStatus(feature)
    // Uploading is disabled while the app is loading.
    Action("Subir archivo \u00b7 PDF, PNG o JPG", enabled = !s.loading, onClick = upload)
    files.forEach { file ->
        val name = text(file, "title").ifBlank { text(file, "name") }
        Panel(name) {
            Text(displayDate(text(file, "date")))
            Text(text(file, "name"))
            Action(
                "Abrir / guardar",
                enabled = text(file, "status") == "ready" && !s.loading
            ) { model.download(file, export) }
        }
    }
}

@Composable
fun PatientOverview(model: ClinicModel, s: UiState) {
    val repo = model.repo
    val feature = featureState()
    var appointments by remember(s.workspace, s.patient?.let { text(it, "id") }) {
        mutableStateOf<List<Map<String, Any?>>>(emptyList())
    }
    // This screen needs a selected patient, since it throws when none is set.
    val p = s.patient!!
    // Keyed on patient id only, so a version change does not reload appointments here, unlike in
    // `PatientFiles`.
    LaunchedEffect(s.workspace, text(p, "id")) {
        feature.run {
            appointments = repo.list(
                "workspaces/${s.workspace}/appointments",
                "patient",
                text(p, "id")
            ).filter { text(it, "date") >= today() && text(it, "status") !in listOf("cancelled", "completed") }
                .sortedBy { "${text(it, "date")}${text(it, "time")}" }
        }
    }
    FeatureStatus(feature)
    Panel("Motivo y objetivos") {
        Text(text(p, "reason").ifBlank { "Sin registrar" })
        Text(text(p, "goal").ifBlank { "Objetivo pendiente de acordar" })
        if (rows(p, "painMap").isNotEmpty()) {
            Text("Dolor registrado", fontWeight = FontWeight.Bold)
            // `maxOf` is only reached when the pain map is non-empty, so it always has an element.
            Text("${rows(p, "painMap").size} zonas \u00b7 Intensidad m\u00e1xima " +
                "${rows(p, "painMap").maxOf { number(it, "intensity") }} / 10")
        }
    }
    Panel("Pr\u00f3ximas citas") {
        if (appointments.isEmpty()) Text("No hay citas pr\u00f3ximas registradas.")
        // Only the five soonest appointments are shown.
        appointments.take(5).forEach { a ->
            Text("${displayDate(text(a, "date"))} \u00b7 ${text(a, "time")} \u00b7 ${number(a, "duration")} min")
            Text(text(a, "type"))
            StatusChip(text(a, "status"))
        }
    }
}

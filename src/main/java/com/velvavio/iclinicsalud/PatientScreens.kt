/*
 * Renders the specialty's patient list, the open patient's record with its entry forms, and the
 * patient's saved versions, reading UiState and acting through ClinicModel. Buttons call model
 * methods such as screen, patient and savePatient, and most are disabled while s.loading is true.
 * patientData ties stored keys to the labels the edit dialog shows, and recordKinds ties template
 * kinds to the record lists they fill, so the record panels and the history counts follow the same
 * three kinds. Local Compose state decides which form or dialog is open, and each form clears that
 * state through its close callback.
 */
package com.velvavio.iclinicsalud

import android.util.Base64
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.velvavio.iclinicsalud.ComposableSingletonsClinicalTemplates as RecordTexts
import com.velvavio.iclinicsalud.ComposableSingletonsMainActivityKt as Texts

/** The patient's data as the record shows and edits it: stored key to label. */
private val patientData = listOf("name" to "Nombre", "birth" to "Fecha de nacimiento", "dni" to "DNI", "email" to "Correo electrónico", "phone" to "Teléfono", "reason" to "Motivo de consulta", "goal" to "Objetivo")

/** Template kinds of the specialty schema and the record lists they write. */
private fun recordKinds(specialty: String) = listOf(
    Triple("fields", "assessments", SpecialtySchema.label(specialty, "assessment", "Valoración")),
    Triple("follow", "notes", "Evolución"),
    Triple("planFields", "plans", SpecialtySchema.plan(specialty)),
)

/** ClinicApp's edit form over the patient's data; labels become keys again on save. */
private fun editPatient(model: ClinicModel, edit: (String, Map<String, String>, (Map<String, String>) -> Unit) -> Unit, title: String, p: Map<String, Any?>?) =
    edit(title, patientData.associate { (key, label) -> label to text(p, key) }) { values -> model.savePatient(patientData.associate { (key, label) -> key to values[label].orEmpty() }) }

/** The specialty's patients; each opens its record, and a new one is saved with no patient open. */
@Composable
fun PatientsScreen(model: ClinicModel, s: UiState, edit: (String, Map<String, String>, (Map<String, String>) -> Unit) -> Unit) {
    PageHeading("Pacientes", s.specialty)
    // Passing null as the patient builds the form from no stored record, and saving goes through
    // the same savePatient call that an edit uses.
    Action("Nuevo paciente", !s.loading) { editPatient(model, edit, "Nuevo paciente", null) }
    // Each patient gets a panel titled by name that shows the consultation reason; opening it
    // hands the whole patient map to model.patient.
    s.patients.forEach { p ->
        Panel(text(p, "name")) {
            Text(text(p, "reason"))
            TextButton({ model.patient(p) }, enabled = !s.loading) { Text("Abrir ficha") }
        }
    }
}

/** The open patient's record: data, overview, clinical entries, progress, pain map, plans and booking. */
@Composable
fun PatientRecord(model: ClinicModel, s: UiState, export: (Map<String, Any?>, ByteArray) -> Unit, edit: (String, Map<String, String>, (Map<String, String>) -> Unit) -> Unit) {
    // With no patient open, nothing from this point on is drawn.
    val p = s.patient ?: return
    // One feature state is shared by the library button below and LibraryResourceForm, so the
    // button stays disabled while that form is busy.
    val feature = featureState()
    // The entry open in the record form: kind, record list and the entry ({} for a new one).
    val editing = remember(text(p, "id")) { mutableStateOf<Triple<String, String, Map<String, Any?>>?>(null) }
    val adding = remember { mutableStateOf(false) }
    PageHeading(text(p, "name"), s.specialty)
    // These buttons only switch the model's screen, and the open patient stays selected for the
    // screen they lead to.
    Row {
        TextButton({ model.screen("patients") }, enabled = !s.loading) { Text("Pacientes") }
        TextButton({ model.screen("history") }, enabled = !s.loading) { Text("Historial") }
    }
    Row {
        TextButton({ model.screen("documents") }, enabled = !s.loading) { Text("Documentos") }
        TextButton({ model.screen("files") }, enabled = !s.loading) { Text("Archivos") }
        TextButton({ model.screen("chats") }, enabled = !s.loading) { Text("Chats") }
    }
    Panel("Datos del paciente") {
        // drop(1) skips "name", which is already the heading; a blank value prints a dash, so an
        // empty phone reads "Teléfono: —".
        patientData.drop(1).forEach { (key, label) -> Text("$label: ${text(p, key).ifBlank { "—" }}") }
        // Unlike the new-patient button, this one passes p, so each label is prefilled with the
        // stored value.
        Action("Editar datos", !s.loading) { editPatient(model, edit, "Datos del paciente", p) }
    }
    PatientOverview(model, s)
    DictationPanel(model, s)
    // The second panel is the same dictation panel in conversation mode.
    DictationPanel(model, s, conversation = true)
    // For the follow kind, for example, the panel titled "Evolución" lists the rows stored under
    // "notes".
    recordKinds(s.specialty).forEach { (kind, key, title) ->
        Panel(title) {
            rows(p, key).forEach { entry ->
                Text("${text(entry, "title")} · ${displayDate(text(entry, "date"))}")
                // Fields whose value prints blank are left out of the summary.
                obj(entry, "fields").forEach { (field, value) -> if (value.toString().isNotBlank()) Text("$field: $value") }
                // The triple carries the kind, the list key and the stored entry, which
                // ClinicalRecordForm later reads as its snapshot.
                TextButton({ editing.value = Triple(kind, key, entry) }, enabled = !s.loading, content = RecordTexts.editLabel)
            }
            // An empty map as the entry marks the form as a new record.
            Action("Nuevo registro · $title", !s.loading) { editing.value = Triple(kind, key, emptyMap()) }
        }
    }
    ClinicalMeasures(model, s, edit)
    ClinicalGoals(model, s, edit)
    // Podología gets the foot map and every other specialty the general one; both save the whole
    // list under "painMap" as a one-key update.
    if (s.specialty == "Podología") FootPainMap(rows(p, "painMap")) { model.savePatient(mapOf("painMap" to it)) }
    else PainMap(rows(p, "painMap")) { model.savePatient(mapOf("painMap" to it)) }
    PlansScreen(model, s, export)
    if (s.specialty == "Nutrición") NutritionSection(model, s)
    // When RempeScreen gives no bytes, the export takes them from the Base64 text in the info
    // map's "data" field.
    RempeScreen(model, s) { info, bytes -> export(info, bytes ?: Base64.decode(text(info, "data"), Base64.DEFAULT)) }
    SharingScreen(model, s, export)
    FeatureStatus(feature)
    TextButton({ adding.value = true }, enabled = !feature.busy, content = Texts.addFromLibraryLabel)
    PatientAppointmentAction(model, s)
    // The record form closes by clearing editing, which also removes it from the next composition.
    editing.value?.let { (kind, key, old) -> ClinicalRecordForm(model, s, kind, key, old) { editing.value = null } }
    if (adding.value) LibraryResourceForm(model, s, feature) { adding.value = false }
}

/** A resource of the specialty's library, with its individual instructions, joins the open patient's plans. */
@Composable
private fun LibraryResourceForm(model: ClinicModel, s: UiState, feature: FeatureState, close: () -> Unit) {
    // Resources start empty, so the choice list is empty until the load below finishes.
    val resources = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // The load reruns whenever the workspace changes and runs inside feature.run.
    LaunchedEffect(s.workspace) { feature.run { resources.value = model.repo.list("workspaces/${s.workspace}/resources") } }
    // Each option pairs a resource id with its title, so the submitted "resource" value is an id.
    NativeForm("Añadir desde la biblioteca", listOf(Input("resource", "Recurso", "", resources.value.map { text(it, "id") to text(it, "title") }), Input("instructions", "Pauta individual", multiline = true)), feature, close, agendaSubmission = true) { value, generated ->
        val source = resources.value.firstOrNull { text(it, "id") == value["resource"] } ?: error("Selecciona un recurso")
        // Blank instructions fall back to the resource's description; the result of assignResource
        // goes straight into the model's patient state.
        model.updatePatientState(model.repo.assignResource(s.workspace, s.patient ?: error("Selecciona un paciente"), source, value["instructions"].orEmpty().ifBlank { text(source, "description") }, generated))
    }
}

/**
 * An assessment, note or plan written on the specialty's template: the stored snapshot when the
 * entry is reopened, otherwise the template chosen among the base and the workspace's own.
 */
@Composable
private fun ClinicalRecordForm(model: ClinicModel, s: UiState, kind: String, key: String, old: Map<String, Any?>, close: () -> Unit) {
    val feature = featureState()
    val template = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val choices = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // Values start from the entry's stored fields, and a null value becomes an empty string.
    val values = remember { mutableStateMapOf<String, String>().apply { obj(old, "fields").forEach { (field, value) -> put(field, value?.toString().orEmpty()) } } }
    val reviews = remember { mutableStateListOf<Map<String, Any>>() }
    val title = remember { mutableStateOf(text(old, "title")) }
    // A new entry has no date, so it starts on today.
    val date = remember { mutableStateOf(text(old, "date").ifBlank { today() }) }
    val status = remember { mutableStateOf(text(old, "status")) }
    // Holds a template the user picked but has not yet confirmed switching to.
    val changing = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val discard = remember { mutableStateOf(false) }
    // Loading fills the template and the choices; the title takes the template's name only if
    // still blank, so a reopened entry keeps its own title.
    LaunchedEffect(kind) { feature.run { clinicalTemplateRecordLoad(old, model, s, kind, template, choices); if (title.value.isBlank()) title.value = text(template.value, "name") } }
    // Closing asks for confirmation only when some field has text; an all-blank form closes at
    // once.
    val dismiss = { if (values.values.any { it.isNotBlank() }) discard.value = true else close() }
    // Saving hands every piece of form state, and close, to clinicalTemplateRecordSave.
    FormPage(text(template.value, "name").ifBlank { "Registro clínico" }, feature.busy, dismiss, { feature.run { clinicalTemplateRecordSave(values, s, old, model, key, reviews, close, template, title, date, status) } }) {
        FeatureStatus(feature)
        // The selector appears only with two or more templates, and a pick is only staged in
        // changing until the dialog confirms it.
        if (choices.value.size > 1) Choose("Plantilla", text(template.value, "id"), choices.value.map { text(it, "id") to text(it, "name") }, !feature.busy) { id -> changing.value = choices.value.first { text(it, "id") == id } }
        Field("Título", title.value, { title.value = it }, enabled = !feature.busy)
        ClinicalDate("Fecha", date.value, { date.value = it }, !feature.busy)
        // The inputs follow the current template's field list, so changing templates changes which
        // fields show.
        strings(template.value, "fields").forEach { field ->
            Field(field, values[field].orEmpty(), { values[field] = it }, multiline = true, enabled = !feature.busy)
            // The dictated text goes into the field; its evidence rides on this form's reviews, which its save keeps.
            DictationPanel(model, s, field) { text, evidence -> values[field] = text; reviews += evidence.mapValues { it.value ?: "" } + ("field" to field) }
        }
    }
    // Confirming the switch also clears every value, as the old fields may not exist in the new
    // template.
    changing.value?.let { next ->
        AlertDialog(
            onDismissRequest = { changing.value = null },
            confirmButton = { TextButton({ template.value = next; values.clear(); changing.value = null }, content = RecordTexts.changeTemplateLabel) },
            dismissButton = { TextButton({ changing.value = null }, content = RecordTexts.cancelChangeLabel) },
            title = RecordTexts.changeTemplateTitle,
            text = RecordTexts.changeTemplateText,
        )
    }
    // Confirming the discard closes the form without saving.
    if (discard.value) AlertDialog(
        onDismissRequest = { discard.value = false },
        confirmButton = { TextButton({ discard.value = false; close() }, content = RecordTexts.discardRecordLabel) },
        dismissButton = { TextButton({ discard.value = false }, content = RecordTexts.keepEditingRecordLabel) },
        title = RecordTexts.closeRecordTitle,
    )
}

/** Every saved version of the open patient, newest first, with who saved it and what it held. */
@Composable
fun PatientHistory(model: ClinicModel, s: UiState) {
    PageHeading("Historial de ${text(s.patient, "name")}", s.specialty)
    TextButton({ model.screen("patient") }, enabled = !s.loading) { Text("Volver a la ficha") }
    // An empty list shows the notice, and the loop below then draws nothing.
    if (s.rows.isEmpty()) Text("Sin versiones guardadas.")
    s.rows.forEach { row ->
        val snapshot = obj(row, "snapshot")
        // Each panel is titled with the version number held in that row's snapshot.
        Panel("Versión ${number(snapshot, "version")}") {
            Text("${text(row, "actor")} · ${text(snapshot, "updatedAt")}")
            Text(text(snapshot, "name"))
            // Counts come from the snapshot's lists; a snapshot holding two notes shows
            // "Evolución: 2", followed by the measure and goal counts.
            Text(recordKinds(s.specialty).joinToString(" · ") { (_, key, title) -> "$title: ${rows(snapshot, key).size}" } + " · Mediciones: ${rows(snapshot, "measures").size} · Objetivos: ${rows(snapshot, "goals").size}")
        }
    }
}

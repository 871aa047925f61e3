package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier

/** Calls clinicalTemplates for the workspace and the template kind currently chosen. */
suspend fun clinicalTemplateLibraryCall(model: ClinicModel, state: UiState, kindState: MutableState<String>, action: String, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> =
    model.repo.call("clinicalTemplates", mapOf("action" to action, "workspace" to state.workspace, "kind" to kindState.value) + extra)

/**
 * The specialty's own template for a kind ("fields", "follow" or "planFields" in specialties.json),
 * with id "base". Field keys of an existing record are appended after the catalogue's fields.
 */
fun nativeBaseTemplate(specialty: String, kind: String, fields: List<String> = emptyList()): Map<String, Any> = mapOf(
    "id" to "base", "kind" to kind, "specialty" to specialty,
    "name" to when (kind) { "fields" -> SpecialtySchema.label(specialty, "assessment", "Valoración"); "planFields" -> SpecialtySchema.plan(specialty); else -> "Evolución de ${specialty.lowercase()}" },
    "fields" to clinicalFieldNames(SpecialtySchema.fields(specialty, kind), fields.associateWith { null })
)

/** The part of a template stored with each record, enough to reopen it with the same fields. */
fun nativeTemplateSnapshot(template: Map<String, Any?>): Map<String, Any?> =
    template.filterKeys { it in listOf("id", "kind", "specialty", "name", "fields", "revision") }

/** The record's fields in template order, blank where nothing was written. */
fun templateValues(template: Map<String, Any?>, values: SnapshotStateMap<String, String>): Map<String, String> =
    strings(template, "fields").associateWith { values[it].orEmpty() }

// Builds the template saved by the designer; a copy (new id) keeps only the kind and specialty of
// its original.
private fun clinicalTemplate(initial: Map<String, Any?>?, id: String, name: MutableState<String>, description: MutableState<String>, visibility: MutableState<String>, blocks: MutableState<List<Map<String, Any?>>>): Map<String, Any?> =
    (if (text(initial, "id") == id) initial.orEmpty() else mapOf("kind" to text(initial, "kind"), "specialty" to text(initial, "specialty"))) +
        mapOf("id" to id, "name" to name.value.trim(), "description" to description.value.trim(), "visibility" to visibility.value, "fields" to validateClinicalTemplate(blocks.value.joinToString("\n") { text(it, "label") }))

/**
 * The specialty's clinical templates of one kind: the base template and the workspace's own. One of
 * them is the default for new records; own templates can be edited and archived, any can be copied.
 */
@Composable
fun ClinicalTemplateLibrary(model: ClinicModel, s: UiState) {
    val feature = featureState()
    val kind = remember { mutableStateOf("fields") }
    val data = remember(s.workspace) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // The template open in the designer and the id it will be saved under.
    val editing = remember { mutableStateOf<Pair<Map<String, Any?>, String>?>(null) }
    val archiving = remember { mutableStateOf<Map<String, Any?>?>(null) }
    LaunchedEffect(s.workspace, kind.value, feature.revision) { feature.run { clinicalTemplateLibraryLoad(model, s, kind, data) } }
    FeatureStatus(feature)
    Choose("Tipo de registro", kind.value, listOf("fields" to SpecialtySchema.label(s.specialty, "assessment", "Valoración"), "follow" to "Evolución", "planFields" to SpecialtySchema.plan(s.specialty)), !feature.busy) { kind.value = it }
    // Same order as the record form: base, legacy only when its id is "legacy", then own templates.
    val templates = listOf(obj(data.value, "base")).filter { it.isNotEmpty() } + listOf(obj(data.value, "legacy")).filter { text(it, "id") == "legacy" } + rows(data.value, "templates")
    templates.forEach { t ->
        val own = text(t, "id") !in listOf("base", "legacy")
        Text(text(t, "name") + if (text(t, "id") == text(data.value, "selected")) " · predeterminada" else "")
        Text(strings(t, "fields").joinToString(" · "))
        if (text(t, "id") != text(data.value, "selected")) Action("Usar por defecto", !feature.busy) { feature.run { clinicalTemplateLibrarySelectDefault(t, feature, model, s, kind) } }
        Row {
            if (own) TextButton({ editing.value = t to text(t, "id") }, enabled = !feature.busy) { Text("Editar") }
            TextButton({ editing.value = (t + ("name" to "${text(t, "name")} (copia)")) to newId() }, enabled = !feature.busy) { Text("Duplicar") }
            if (own) TextButton({ archiving.value = t }, enabled = !feature.busy) { Text("Archivar") }
        }
    }
    editing.value?.let { (initial, id) ->
        ClinicalTemplateDesigner(initial, id, feature, { editing.value = null }) { template ->
            clinicalTemplateLibraryCall(model, s, kind, "save", mapOf("id" to id, "template" to template, "visibility" to text(template, "visibility"), "revision" to number(template, "revision")))
            feature.saved("Plantilla guardada")
        }
    }
    archiving.value?.let { t ->
        ConfirmAction("Archivar plantilla", "«${text(t, "name")}» dejará de ofrecerse en los registros nuevos.", feature, { archiving.value = null }) {
            clinicalTemplateLibraryCall(model, s, kind, "archive", mapOf("id" to text(t, "id")))
            feature.saved()
        }
    }
}

// Name, description, visibility and the ordered list of fields of one template.
@Composable
private fun ClinicalTemplateDesigner(initial: Map<String, Any?>, id: String, f: FeatureState, close: () -> Unit, save: suspend (Map<String, Any?>) -> Unit) {
    val name = remember { mutableStateOf(text(initial, "name")) }
    val description = remember { mutableStateOf(text(initial, "description")) }
    val visibility = remember { mutableStateOf(text(initial, "visibility").ifBlank { "private" }) }
    val blocks = remember { mutableStateOf(strings(initial, "fields").map { mapOf<String, Any?>("label" to it) }) }
    val start = remember { listOf(name.value, description.value, visibility.value, blocks.value) }
    val discard = remember { mutableStateOf(false) }
    fun cancel() { if (listOf(name.value, description.value, visibility.value, blocks.value) != start) discard.value = true else close() }
    fun move(from: Int, to: Int) { blocks.value = blocks.value.toMutableList().also { it.add(to, it.removeAt(from)) } }
    AlertDialog(
        onDismissRequest = { if (!f.busy) cancel() },
        title = { Text("Plantilla") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            FeatureStatus(f)
            Field("Nombre", name.value, { name.value = it }, enabled = !f.busy)
            Field("Descripción", description.value, { description.value = it }, enabled = !f.busy)
            Choose("Visibilidad", visibility.value, listOf("private" to "Solo yo", "workspace" to "Toda la especialidad"), !f.busy) { visibility.value = it }
            blocks.value.forEachIndexed { index, block ->
                Field("Campo ${index + 1}", text(block, "label"), { value -> blocks.value = blocks.value.toMutableList().also { it[index] = block + ("label" to value) } }, enabled = !f.busy)
                Row {
                    TextButton({ move(index, index - 1) }, enabled = !f.busy && index > 0) { Text("↑") }
                    TextButton({ move(index, index + 1) }, enabled = !f.busy && index < blocks.value.lastIndex) { Text("↓") }
                    TextButton({ blocks.value = blocks.value.filterIndexed { i, _ -> i != index } }, enabled = !f.busy) { Text("Quitar") }
                }
            }
            Action("Añadir campo", !f.busy) { blocks.value = blocks.value + mapOf<String, Any?>("label" to "") }
        } },
        confirmButton = { TextButton({ f.run { templateSave(save, close, name, blocks, initial, id, description, visibility, ::clinicalTemplate) } }, enabled = !f.busy) { Text("Guardar") } },
        dismissButton = { TextButton(::cancel, enabled = !f.busy) { Text("Cancelar") } }
    )
    if (discard.value) AlertDialog(
        onDismissRequest = { discard.value = false },
        confirmButton = { TextButton(close) { Text("Descartar") } },
        dismissButton = { TextButton({ discard.value = false }) { Text("Seguir editando") } },
        title = { Text("¿Descartar cambios de la plantilla?") }
    )
}

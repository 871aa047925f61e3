/*
 * Validates and saves a clinical record on the selected patient. The record is merged over the old
 * one and stamped with author and template snapshot. It is stored in the patient's collection
 * under key with any confirmed dictation reviews, and then the form closes.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.Instant
import java.time.LocalDate

suspend fun clinicalTemplateRecordSave(values: SnapshotStateMap<String, String>, state: UiState, old: Map<String, Any?>, model: ClinicModel, key: String, reviews: SnapshotStateList<Map<String, Any>>, close: () -> Unit, templateState: MutableState<Map<String, Any?>>, titleState: MutableState<String>, dateState: MutableState<String>, statusState: MutableState<String>) {
    val template = templateState.value
    if (template.isEmpty()) throw IllegalArgumentException("No se pudo cargar la plantilla. Cierra y vuelve a abrir el registro.")
    val fields = templateValues(template, values)
    // Needs a title and at least one non-blank field value.
    if (titleState.value.isBlank() || fields.values.all { it.isBlank() }) throw IllegalArgumentException("Completa título y al menos un apartado")
    // Throws if the date is not a valid ISO date
    dateState.value.let { LocalDate.parse(it) }
    // Keys in the new map override the old ones, so other fields of the old record are kept.
    val patient = state.patient ?: error("Selecciona paciente"); val item = old + mapOf("id" to text(old, "id").ifBlank { newId() }, "title" to titleState.value, "date" to dateState.value, "status" to statusState.value, "fields" to fields, "author" to model.repo.currentUid, "templateSnapshot" to nativeTemplateSnapshot(template))
    // A new record is appended; an edit replaces the entry with the same id and keeps the order.
    val collection = if (old.isEmpty()) rows(patient, key) + item else rows(patient, key).map { if (text(it, "id") == text(item, "id")) item else it }
    // Reviews are appended to the existing ones, each stamped with user and time; with none, the
    // patch is empty and stored reviews stay as they are.
    val reviewPatch = if (reviews.isEmpty()) emptyMap() else mapOf("fieldDictationReviews" to rows(patient, "fieldDictationReviews") + reviews.map { it + mapOf("confirmedBy" to model.repo.currentUid, "confirmedAt" to Instant.now().toString()) })
    // close runs only after savePatient returns, so a failure leaves the form open.
    model.patient(model.repo.savePatient(state.workspace, patient + mapOf(key to collection) + reviewPatch)); close()
}

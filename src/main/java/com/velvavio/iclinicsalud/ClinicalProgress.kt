/*
 * Two Compose screens for the loaded patient: one for measurements with a trend per series, one
 * for functional goals. Each reads the patient's rows, opens forms through the caller's edit
 * callback with Spanish-labelled defaults, and checks the returned map. A new entry goes through
 * model.addRecord. An edit rewrites the whole list through model.savePatient, swapping in the
 * entry whose "id" matches.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Composable
fun ClinicalMeasures(
    model: ClinicModel,
    s: UiState,
    edit: (String, Map<String, String>, (Map<String, String>) -> Unit) -> Unit,
) {
    // The !! throws if no patient is selected, so this screen may only be shown while s.patient is
    // set.
    val patient = s.patient!!
    val source = rows(patient, "measures")
    // One entry per measure, unit and instrument combination
    val measures = source.distinctBy { listOf(text(it, "key"), text(it, "unit"), text(it, "instrument")) }
    val id = text(patient, "id")
    // Keying remember on workspace and patient id resets the choice to the first series when
    // either changes; the index points into measures, not source.
    var selectedMeasure by remember(s.workspace, id) { mutableStateOf(0) }
    PageHeading("Mediciones", s.specialty)
    Action("Registrar medición", !s.loading) {
        // SpecialtySchema.measure gives a pair whose first part prefills the measure name and
        // whose second prefills the unit.
        edit("Medición y contexto", linkedMapOf(
            "Medida" to SpecialtySchema.measure(s.specialty).first,
            "Valor" to "",
            "Unidad" to SpecialtySchema.measure(s.specialty).second,
            "Instrumento" to "Registro manual",
            "Fecha" to today(),
            "Actividad y contexto" to ""
        )) { value ->
            val parsed = value["Valor"]?.replace(',', '.')?.toDoubleOrNull()
            val required = listOf("Medida", "Unidad", "Instrumento", "Fecha")
            // The comma becomes a dot first, so "7,5" parses as 7.5; NaN and infinity fail
            // isFinite, and any blank required field only triggers a notice, while an empty
            // context is allowed.
            if (parsed == null || !parsed.isFinite() || required.any { value[it].isNullOrBlank() }) {
                model.notify("Completa medida, valor numérico, unidad, instrumento y fecha")
            } else {
                val record = mapOf(
                    "key" to value["Medida"],
                    "value" to parsed,
                    "unit" to value["Unidad"],
                    "instrument" to value["Instrumento"],
                    "date" to value["Fecha"],
                    "context" to value["Actividad y contexto"]
                )
                // The value is stored as a Double, not the typed text.
                model.addRecord("measures", record)
            }
        }
    }
    if (measures.isNotEmpty()) {
        Panel("Evolución por medida") {
            // Clamping keeps a stale index valid when the list of combinations shrinks: index 3
            // with two combinations becomes 1.
            val selected = selectedMeasure.coerceIn(0, measures.lastIndex)
            // Options are keyed by their index as a string; the callback below turns that key back
            // into an Int.
            val options = measures.mapIndexed { index, record -> index.toString() to listOf(text(record, "key"), text(record, "unit"), text(record, "instrument")).joinToString(" · ") }
            Choose("Medida / unidad / instrumento", selected.toString(), options) {
                selectedMeasure = it.toInt()
            }
            // The full source list is passed with the selected representative record to build the
            // series for that combination.
            val series = clinicalMeasureSeries(source, measures[selected])
            // Values that are not numbers are dropped from the chart but still listed in the text
            // below, so the chart can hold fewer points than there are lines.
            TrendChart(series.mapNotNull { (it["value"] as? Number)?.toDouble() })
            Text(series.joinToString("\n") { "${displayDate(text(it, "date"))}: ${it["value"]} ${text(it, "unit")}" })
        }
    } else Text("Registra medidas para comparar su evolución.")
    // Entries appear in reverse of their stored order.
    source.asReversed().forEach { record ->
        Panel(text(record, "key")) {
            Text("${record["value"]} ${text(record, "unit")}")
            Text("${displayDate(text(record, "date"))} · ${text(record, "instrument")}")
            Text(text(record, "context"))
            Action("Editar medición", !s.loading) {
                edit("Medición y contexto", linkedMapOf(
                    "Medida" to text(record, "key").ifBlank { SpecialtySchema.measure(s.specialty).first },
                    "Valor" to (record["value"]?.toString() ?: ""),
                    "Unidad" to text(record, "unit").ifBlank { SpecialtySchema.measure(s.specialty).second },
                    "Instrumento" to text(record, "instrument").ifBlank { "Registro manual" },
                    "Fecha" to text(record, "date").ifBlank { today() },
                    "Actividad y contexto" to text(record, "context")
                )) { value ->
                    val parsed = value["Valor"]?.replace(',', '.')?.toDoubleOrNull()
                    val required = listOf("Medida", "Unidad", "Instrumento", "Fecha")
                    if (parsed == null || !parsed.isFinite() || required.any { value[it].isNullOrBlank() }) {
                        model.notify("Completa medida, valor numérico, unidad, instrumento y fecha")
                    } else {
                        // Adding the map keeps fields not set here, such as "id", and overwrites
                        // the six edited keys.
                        val updated = record + mapOf(
                            "key" to value["Medida"],
                            "value" to parsed,
                            "unit" to value["Unidad"],
                            "instrument" to value["Instrumento"],
                            "date" to value["Fecha"],
                            "context" to value["Actividad y contexto"]
                        )
                        // The whole measures list is saved again; only the entry whose id equals
                        // this record's id is replaced, and the rest pass through unchanged.
                        model.savePatient(mapOf("measures" to source.map { if (text(it, "id") == text(record, "id")) updated else it }))
                    }
                }
            }
        }
    }
}

@Composable
fun ClinicalGoals(
    model: ClinicModel,
    s: UiState,
    edit: (String, Map<String, String>, (Map<String, String>) -> Unit) -> Unit,
) {
    // Same precondition as for measurements: a patient must be loaded.
    val patient = s.patient!!
    val goals = rows(patient, "goals")
    PageHeading("Objetivos", s.specialty)
    Action("Añadir objetivo", !s.loading) {
        // Only the goal text is required; the other fields are saved as entered, even if blank.
        edit("Objetivo funcional", linkedMapOf(
            "Objetivo" to "",
            "Situación inicial" to "",
            "Criterio de logro" to "",
            "Nivel de apoyo" to "Independiente",
            "Estado del objetivo" to "Pendiente",
            "Fecha de revisión" to today()
        )) { value ->
            if (value["Objetivo"].isNullOrBlank()) model.notify("Indica el objetivo") else model.addRecord("goals", mapOf(
                "title" to value["Objetivo"],
                "baseline" to value["Situación inicial"],
                "target" to value["Criterio de logro"],
                "support" to value["Nivel de apoyo"],
                "status" to value["Estado del objetivo"],
                "review" to value["Fecha de revisión"]
            ))
        }
    }
    // Goals appear in stored order, unlike measurements.
    goals.forEach { goal ->
        Panel(text(goal, "title")) {
            Text("Situación inicial: ${text(goal, "baseline")}")
            Text("Criterio de logro: ${text(goal, "target")}")
            Text("Apoyos: ${text(goal, "support")}")
            StatusChip(text(goal, "status"))
            Text("Revisión: ${displayDate(text(goal, "review"))}")
            Action("Actualizar objetivo", !s.loading) {
                // Blank stored support, status or review fields are refilled with the same
                // defaults as a new goal.
                edit("Objetivo funcional", linkedMapOf(
                    "Objetivo" to text(goal, "title"),
                    "Situación inicial" to text(goal, "baseline"),
                    "Criterio de logro" to text(goal, "target"),
                    "Nivel de apoyo" to text(goal, "support").ifBlank { "Independiente" },
                    "Estado del objetivo" to text(goal, "status").ifBlank { "Pendiente" },
                    "Fecha de revisión" to text(goal, "review").ifBlank { today() }
                )) { value ->
                    if (value["Objetivo"].isNullOrBlank()) model.notify("Indica el objetivo") else model.savePatient(mapOf(
                        "goals" to goals.map {
                            // The entry with the matching id gets the edited fields merged over
                            // its old ones; every other goal is kept as is before the list is
                            // saved.
                            if (text(it, "id") == text(goal, "id")) goal + mapOf(
                                "title" to value["Objetivo"],
                                "baseline" to value["Situación inicial"],
                                "target" to value["Criterio de logro"],
                                "support" to value["Nivel de apoyo"],
                                "status" to value["Estado del objetivo"],
                                "review" to value["Fecha de revisión"]
                            ) else it
                        }
                    ))
                }
            }
        }
    }
}

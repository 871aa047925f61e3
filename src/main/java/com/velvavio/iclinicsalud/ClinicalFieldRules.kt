/*
 * Pure helpers that merge clinical field names, validate a typed field template and collect one
 * measure's readings by date.
 */
package com.velvavio.iclinicsalud

fun clinicalFieldNames(current: List<String>, existing: Map<String, Any?> = emptyMap()): List<String> = (current + existing.keys).distinct()

fun validateClinicalTemplate(text: String): List<String> {
    val fields = text.lines().map(String::trim).filter(String::isNotEmpty).distinct()
    // Duplicates are removed before the 30-field limit, so 31 lines with one repeat pass.
    require(fields.isNotEmpty() && fields.size <= 30 && fields.all { it.length <= 180 && it !in listOf("__proto__", "constructor", "prototype") }) { "Indica entre 1 y 30 campos, de hasta 180 caracteres y sin nombres reservados." }
    return fields
}

/**
 * Key, unit and instrument must all match; dates sort as text.
 */
fun clinicalMeasureSeries(rows: List<Map<String, Any?>>, selected: Map<String, Any?>): List<Map<String, Any?>> =
    rows.filter { it.text("key") == selected.text("key") && it.text("unit") == selected.text("unit") && it.text("instrument") == selected.text("instrument") }
        .sortedBy { it.text("date") }

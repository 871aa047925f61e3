/*
 * Builds one sample assessment, one evolution note and one plan for a specialty, so a new user
 * sees filled-in records. Each record takes its field names from SpecialtySchema and fills them
 * with placeholder text.
 */
package com.velvavio.iclinicsalud

private fun specialtyDemoRecord(specialty: String, key: String, title: String): Map<String, Any> {
    // Each field name that the schema lists under this key gets the text of the first matching
    // branch. An empty schema list gives an empty fields map.
    val fields = SpecialtySchema.fields(specialty, key).associateWith { field ->
        when {
            specialty == "Ginecología" && field.startsWith("Ecografía") -> "Prueba de ejemplo realizada el 10/09/2026. Hallazgos pendientes de registrar por el profesional."
            specialty == "Nutrición" && field == "Organización semanal" -> "Ejemplo: planificación semanal de comidas, adaptada en consulta."
            specialty == "Fisioterapia" && field == "Ejercicio" -> "Movilidad de columna · ficha de ejemplo."
            // This check ignores case and runs only after the specialty-specific branches miss.
            // For example, a "Próxima revisión" field in Nutrición lands here.
            field.contains("revisión", true) || field.contains("seguimiento", true) -> "Revisión de ejemplo en dos semanas."
            else -> "Dato ficticio de ${specialty.lowercase()}: ${field.lowercase()}. Revisar y completar en consulta."
        }
    }
    // "demoSeed" flags the record as sample data. The id adds the schema key to a fixed prefix, so
    // the note becomes "sample-follow".
    return mapOf("id" to "sample-$key", "title" to title, "date" to today(), "demoSeed" to true, "fields" to fields)
}

/**
 * The three keys name JSON arrays in the specialty catalog.
 */
fun specialtyDemoRecords(specialty: String): Map<String, Any> = mapOf(
    "assessments" to listOf(specialtyDemoRecord(specialty, "fields", SpecialtySchema.label(specialty, "assessment", "Valoración"))),
    "notes" to listOf(specialtyDemoRecord(specialty, "follow", "Evolución de ${specialty.lowercase()}")),
    "plans" to listOf(specialtyDemoRecord(specialty, "planFields", SpecialtySchema.plan(specialty)))
)

package com.velvavio.iclinicsalud

/**
 * Specialty records are added last, so they replace any base key with the same name.
 */
fun demoPatient(specialty: String): Map<String, Any?> = mapOf(
    "id" to "demo-${specialty.slug()}", "name" to "Ana García · ejemplo ficticio", "birth" to "1990-04-12",
    "email" to "paciente@demo.test", "phone" to "600 000 101", "reason" to "Seguimiento de ${specialty.lowercase()}",
    "version" to 1L, "painMap" to if (specialty == "Fisioterapia") listOf(mapOf("zone" to "back:middle", "intensity" to 4L)) else emptyList<Any>(),
) + specialtyDemoRecords(specialty)

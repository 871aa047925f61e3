/*
 * Shared helpers for loosely typed maps, ids, dates, slugs and specialty access. The map accessors
 * read untyped values and fall back to empty defaults instead of throwing. clinicalSpecialties
 * combines an organisation map with its membership entry.
 */
package com.velvavio.iclinicsalud

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID

val specialtyNames = listOf(
    "Fisioterapia", "Ginecología", "Nutrición", "Psicología", "Logopedia", "Podología",
    "Terapia ocupacional", "Neuropsicología", "Readaptación deportiva", "Medicina y enfermería"
)
/**
 * Each accessor returns "", 0, an empty map or an empty list when the key is missing or holds the
 * wrong type; list accessors silently drop elements of other types.
 */
fun Map<String, Any?>.text(key: String): String = this[key] as? String ?: ""
fun Map<String, Any?>.number(key: String): Long = (this[key] as? Number)?.toLong() ?: 0L
fun Map<String, Any?>.obj(key: String): Map<String, Any?> = (this[key] as? Map<String, Any?>) ?: emptyMap()
fun Map<String, Any?>.rows(key: String): List<Map<String, Any?>> = (this[key] as? List<*>)?.mapNotNull { @Suppress("UNCHECKED_CAST") (it as? Map<String, Any?>) } ?: emptyList()
fun Map<String, Any?>.strings(key: String): List<String> = (this[key] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

typealias JsonMap = Map<String, Any?>

/** The same accessors called with the map first; a null map reads as empty. */
@JvmName("textOf") fun text(map: Map<String, Any?>?, key: String): String = map.orEmpty().text(key)
@JvmName("numberOf") fun number(map: Map<String, Any?>?, key: String): Long = map.orEmpty().number(key)
@JvmName("objOf") fun obj(map: Map<String, Any?>?, key: String): Map<String, Any?> = map.orEmpty().obj(key)
@JvmName("rowsOf") fun rows(map: Map<String, Any?>?, key: String): List<Map<String, Any?>> = map.orEmpty().rows(key)
@JvmName("stringsOf") fun strings(map: Map<String, Any?>?, key: String): List<String> = map.orEmpty().strings(key)

/** An ISO date such as 2026-12-07 shows as 07/12/2026; anything else shows as it is. */
fun displayDate(date: String): String = runCatching { LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) }.getOrDefault(date)

fun newId(): String = UUID.randomUUID().toString()
fun today(): String = LocalDate.now().toString()

/**
 * Marks are stripped after NFD decomposition, so "Ginecología" becomes "ginecologia" and "Terapia
 * ocupacional" becomes "terapia-ocupacional"; each run of other characters turns into one dash,
 * and outer dashes are trimmed.
 */
fun slug(value: String): String {
    val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
    return Regex("\\p{M}").replace(normalized, "").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
}
@JvmName("slugOf") fun String.slug(): String = slug(this)

/**
 * Returns the organisation's specialties that the membership also lists, in organisation order;
 * empty unless verified is set, membership active is exactly true and the role is "professional".
 */
fun clinicalSpecialties(org: Map<String, Any?>, uid: String, email: String, verified: Boolean): List<String> {
    val membership = org.obj("membership")
    val active = verified && membership["active"] == true && membership.text("role") == "professional"
    if (!active) return emptyList()
    val allowed = membership.strings("specialties")
    val all = org.strings("specialties")
    return all.filter(allowed::contains)
}

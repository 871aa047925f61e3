/*
 * Builds new maps and lists for the review screen without changing its inputs. It appends dictated
 * text to fields, groups transcript segments by speaker, assigns roles to segment indices and
 * resolves source ids to "speaker: text" lines.
 */
package com.velvavio.iclinicsalud

fun addDictationToField(
    fields: Map<String, String>,
    field: String,
    value: String
): Map<String, String>? {
    // A null result means no change, because the field is unknown or the value is blank. For
    // example, "Dolor  " plus "fiebre" gives "Dolor\nfiebre".
    if (!fields.containsKey(field) || value.isBlank()) return null
    val previous = fields.getValue(field)
    val combined = when {
        previous.isBlank() -> value
        else -> previous.trimEnd() + "\n" + value
    }
    return fields + (field to combined)
}

/**
 * groupBy keeps first-appearance order, so speakers A, B, A give A with [0, 2] and B with [1].
 */
fun groupDictationVoices(segments: List<Map<String, Any?>>): List<DictationVoice> =
    segments.indices.groupBy { text(segments[it], "speaker") }
        .map { (speaker, indices) -> DictationVoice(speaker, indices) }

fun assignDictationVoice(
    roles: Map<String, String>,
    voice: DictationVoice,
    role: String
): Map<String, String> = roles + voice.indices.associate { it.toString() to role }

/**
 * Only numeric ids match, and 3 and 3.0 both become 3L. A string id gives null, so the source
 * resolves to "".
 */
private fun sourceId(value: Any?): Long? = when (value) {
    is Number -> value.toLong()
    else -> null
}

fun dictationSource(review: Map<String, Any?>, id: Any?): String {
    val target = sourceId(id) ?: return ""
    return rows(review, "units").firstOrNull { sourceId(it["id"]) == target }
        ?.let { unit ->
            val speaker = text(unit, "speaker").ifBlank { null }?.let { "$it: " }.orEmpty()
            speaker + text(unit, "text")
        }
        .orEmpty()
}

/**
 * Missing or non-list sources give an empty list, and ids with no matching unit are dropped.
 */
fun dictationSources(review: Map<String, Any?>, entry: Map<String, Any?>): List<String> =
    ((entry["sources"] as? List<*>) ?: emptyList<Any>())
        .map { dictationSource(review, it) }
        .filter(String::isNotBlank)

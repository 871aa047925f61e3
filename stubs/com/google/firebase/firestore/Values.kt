// Stand-in for Cloud Firestore (com.google.firebase.firestore), written for this project from the
// app's own call sites; it is not the maker's code. Field values: the FieldValue sentinels,
// FieldPath, SetOptions, Source, and the helpers that copy, merge, compare and address stored values.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.util.Date

class FieldValue private constructor(internal val isDelete: Boolean) {
    companion object {
        private val SERVER_TIMESTAMP = FieldValue(isDelete = false)
        private val DELETE = FieldValue(isDelete = true)

        /** Becomes the commit time, as a [Timestamp], when written. */
        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP

        /** Removes the field it is written to. */
        @JvmStatic
        fun delete(): FieldValue = DELETE
    }
}

class FieldPath private constructor(internal val segments: List<String>) {
    companion object {
        @JvmStatic
        fun of(vararg fieldNames: String): FieldPath {
            require(fieldNames.isNotEmpty() && fieldNames.none { it.isEmpty() }) { "Invalid field path" }
            return FieldPath(fieldNames.toList())
        }
    }
}

class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        /** Fields named in the data replace or deepen the stored ones; the others are kept. */
        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/** This stand-in has only the one database, so every source reads the same data. */
enum class Source { SERVER }

/** A pending change to one document, applied by [FirebaseFirestore] inside a commit. */
internal sealed class Write(val path: String) {
    class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path)
    class Update(path: String, val fields: List<Pair<List<String>, Any?>>) : Write(path)
    class Delete(path: String) : Write(path)
}

internal fun setWrite(reference: DocumentReference, data: Any, merge: Boolean): Write {
    require(data is Map<*, *>) { "This stand-in stores maps only" }
    return Write.Set(reference.path, storedMap(data, null), merge)
}

internal fun updateWrite(reference: DocumentReference, data: Map<String, Any?>): Write =
    Write.Update(reference.path, data.map { (field, value) -> fieldSegments(field) to storedValue(value, null) })

/** Reads the alternating field/value arguments of update(field, value, vararg moreFieldsAndValues). */
internal fun updateWrite(reference: DocumentReference, field: Any, value: Any?, more: Array<out Any?>): Write {
    require(more.size % 2 == 0) { "Fields and values must come in pairs" }
    val pairs = listOf(field to value) + more.toList().chunked(2).map { it[0] to it[1] }
    return Write.Update(reference.path, pairs.map { (name, v) -> fieldSegments(name) to storedValue(v, null) })
}

/** A dotted name addresses a nested field, as in "grants.uid". */
private fun fieldSegments(field: Any?): List<String> = when (field) {
    is FieldPath -> field.segments
    is String -> field.split('.').also { segments -> require(segments.none { it.isEmpty() }) { "Invalid field name: $field" } }
    else -> throw IllegalArgumentException("Expected a field name or FieldPath, got $field")
}

/**
 * Copies a value into the stored form: maps and lists are copied, whole numbers become Long,
 * other numbers Double, dates Timestamps. With [now] the server-timestamp sentinel becomes [now];
 * without it (while a write waits for its commit) the sentinels are kept. Delete sentinels inside
 * maps drop their key.
 */
internal fun storedValue(value: Any?, now: Timestamp?): Any? = when (value) {
    is Map<*, *> -> storedMap(value, now)
    is List<*> -> value.map { storedValue(it, now) }.toMutableList()
    is Array<*> -> value.map { storedValue(it, now) }.toMutableList()
    is Int, is Long, is Short, is Byte -> (value as Number).toLong()
    is Float -> value.toDouble()
    is Date -> Timestamp(value)
    is FieldValue -> if (now != null && !value.isDelete) now else value
    else -> value
}

internal fun storedMap(map: Map<*, *>, now: Timestamp?): MutableMap<String, Any?> {
    val copy = LinkedHashMap<String, Any?>()
    for ((key, value) in map) {
        if (now != null && value is FieldValue && value.isDelete) continue
        copy[key.toString()] = storedValue(value, now)
    }
    return copy
}

internal fun copyMap(map: Map<String, Any?>): MutableMap<String, Any?> = storedMap(map, null)

/** set(..., SetOptions.merge()): nested maps are merged key by key, other values replace. */
@Suppress("UNCHECKED_CAST")
internal fun mergeInto(target: MutableMap<String, Any?>, data: Map<String, Any?>, now: Timestamp) {
    for ((key, value) in data) {
        when {
            value is FieldValue && value.isDelete -> target.remove(key)
            value is Map<*, *> -> {
                val child = target[key] as? MutableMap<String, Any?> ?: LinkedHashMap()
                mergeInto(child, value as Map<String, Any?>, now)
                target[key] = child
            }
            else -> target[key] = storedValue(value, now)
        }
    }
}

/** Sets, or with the delete sentinel removes, the nested field at [segments], creating parent maps as needed. */
@Suppress("UNCHECKED_CAST")
internal fun setField(fields: MutableMap<String, Any?>, segments: List<String>, value: Any?, now: Timestamp) {
    val delete = value is FieldValue && value.isDelete
    var map = fields
    for (name in segments.dropLast(1)) {
        map = map[name] as? MutableMap<String, Any?>
            ?: if (delete) return else LinkedHashMap<String, Any?>().also { map[name] = it }
    }
    if (delete) map.remove(segments.last()) else map[segments.last()] = storedValue(value, now)
}

/** Marks a field that is absent, as opposed to present with a null value. */
internal object Missing

internal fun fieldOf(fields: Map<String, Any?>, segments: List<String>): Any? {
    var value: Any? = fields
    for (name in segments) {
        val map = value as? Map<*, *> ?: return Missing
        if (!map.containsKey(name)) return Missing
        value = map[name]
    }
    return value
}

/** Equality as a query sees it: 1 and 1.0 are the same number. */
internal fun sameValue(a: Any?, b: Any?): Boolean = when {
    a is Number && b is Number -> if (a is Double || b is Double) a.toDouble() == b.toDouble() else a.toLong() == b.toLong()
    a is List<*> && b is List<*> -> a.size == b.size && a.indices.all { sameValue(a[it], b[it]) }
    a is Map<*, *> && b is Map<*, *> -> a.keys == b.keys && a.keys.all { sameValue(a[it], b[it]) }
    else -> a == b
}

/** Ordering across types: null, booleans, numbers, timestamps, strings, lists, maps. */
internal fun compareStored(a: Any?, b: Any?): Int {
    fun rank(value: Any?) = when (value) {
        null -> 0
        is Boolean -> 1
        is Number -> 2
        is Timestamp -> 3
        is String -> 4
        is List<*> -> 5
        else -> 6
    }
    if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Number -> if (a is Double || b is Double) a.toDouble().compareTo((b as Number).toDouble()) else a.toLong().compareTo((b as Number).toLong())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is List<*> -> {
            val other = b as List<*>
            a.indices.firstNotNullOfOrNull { i -> if (i >= other.size) 1 else compareStored(a[i], other[i]).takeIf { it != 0 } }
                ?: a.size.compareTo(other.size)
        }
        else -> 0
    }
}

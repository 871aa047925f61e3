/*
 * Orders rows by their snapshot's version number, highest first, by comparing b's number before
 * a's.
 */
package com.velvavio.iclinicsalud

import kotlin.comparisons.compareValues

internal class VersionDescendingComparator<T> : Comparator<Any?>{
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?) =
        compareValues(
            number(obj(b as Map<String, Any?>,"snapshot"), "version"),
            number(obj(a as Map<String, Any?>,"snapshot"), "version")
        )
}

/*
 * Orders maps by their date text joined to their time text, compared as plain strings.
 */
package com.velvavio.iclinicsalud

import kotlin.comparisons.compareValues

private class DateTimeComparator<T> : Comparator<Any?>{
    @Suppress("UNCHECKED_CAST")
    override fun compare(a: Any?, b: Any?): Int {
        // A null or non-map element makes these casts throw.
        val first = a as Map<String, Any?>
        val second = b as Map<String, Any?>
        return compareValues(
            text(first, "date") + text(first, "time"),
            text(second, "date") + text(second, "time")
        )
    }
}

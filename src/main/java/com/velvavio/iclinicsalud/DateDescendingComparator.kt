package com.velvavio.iclinicsalud

import kotlin.comparisons.compareValues

// Orders maps by their "date" text, latest first.
private class DateDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped so later dates sort first; ordering is by text.
     */
    override fun compare(left: T, right: T): Int =
        compareValues(text(right as Map<String, Any?>, "date"), text(left as Map<String, Any?>, "date"))
}

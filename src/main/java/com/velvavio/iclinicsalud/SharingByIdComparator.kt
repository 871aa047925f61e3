/*
 * Orders record maps ascending by "id" parsed as Int; non-numeric ids throw.
 */
package com.velvavio.iclinicsalud

/** Orden ascendente por identificador numérico. */
private class SharingByIdComparator : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>) =
        text(a, "id").toInt().compareTo(text(b, "id").toInt())
}

/*
 * Describes one form field: key, label, default value, optional pairs of choices, and multiline or
 * secret flags.
 */
package com.velvavio.iclinicsalud

data class Input(
    val key: String,
    val label: String,
    val initial: String = "",
    val options: List<Pair<String, String>> = emptyList(),
    val multiline: Boolean = false,
    val secret: Boolean = false
)

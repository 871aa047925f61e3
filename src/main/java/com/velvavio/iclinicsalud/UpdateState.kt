/*
 * Immutable release-check status, defaulting to a null release, no check and an empty message.
 */
package com.velvavio.iclinicsalud

data class UpdateState(
    val release: AndroidRelease? = null,
    val checking: Boolean = false,
    val message: String = ""
)

package com.velvavio.iclinicsalud

/**
 * Release metadata read from android-release.json.
 */
data class AndroidRelease(
    val code: Int,
    val name: String,
    val url: String,
    val notes: String,
    val minSdk: Int,
    val minimumCode: Int = 0,
)

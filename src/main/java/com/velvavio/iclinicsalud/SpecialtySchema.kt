/*
 * Reads per-specialty configuration from bundled JSON assets. The catalog in specialties.json is
 * parsed once, on first use. The measures file is parsed again on every measure call. A missing
 * specialty or key gives an empty list or a default label.
 */
package com.velvavio.iclinicsalud

import org.json.JSONObject

object SpecialtySchema {
    private val catalog: JSONObject by lazy {
        IClinicApplication.instance.assets.open("specialties.json").bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
    }

    fun fields(specialty: String, key: String): List<String> {
        val item = catalog.optJSONObject(specialty)?.optJSONArray(key) ?: return emptyList()
        return List(item.length()) { index -> item.getString(index) }
    }

    fun label(specialty: String, key: String, fallback: String): String {
        // optString returns "" for an absent key, so both missing and blank entries fall back.
        return catalog.optJSONObject(specialty)?.optString(key).orEmpty().ifBlank { fallback }
    }

    fun measure(specialty: String): Pair<String, String> {
        // Only the first pair listed under the specialty is used.
        val values = IClinicApplication.instance.assets.open("specialty-measures.json").bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }.optJSONArray(specialty)?.optJSONArray(0)
        // The defaults apply only when the array itself is absent; missing elements come back as
        // "" from optString.
        return (values?.optString(0) ?: "Dolor referido") to (values?.optString(1) ?: "0–10")
    }

    fun plan(specialty: String): String = label(specialty, "plan", if (specialty == "Fisioterapia") "Plan de ejercicios" else "Plan individual")
    fun library(specialty: String): String = label(specialty, "library", if (specialty == "Fisioterapia") "Mis ejercicios" else "Mis recursos")
}

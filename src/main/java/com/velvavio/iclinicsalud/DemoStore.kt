package com.velvavio.iclinicsalud

import org.json.JSONArray
import org.json.JSONObject

/**
 * Convierte valores de org.json en tipos de Kotlin: JSONObject en Map,
 * JSONArray en List y JSONObject.NULL en null; el resto se devuelve tal cual.
 */
fun jsonValue(v: Any?): Any? = when (v) {
    // Recurses, so objects and arrays nested at any depth are converted too.
    JSONObject.NULL -> null
    is JSONObject -> v.keys().asSequence().associateWith { jsonValue(v[it]) }
    is JSONArray -> (0 until v.length()).map { jsonValue(v[it]) }
    else -> v
}

/*
 * Holds one immutable snapshot of the screen's data; every field has a default, so UiState() gives
 * the starting state and copy() can derive changed ones.
 */
package com.velvavio.iclinicsalud

/**
 * Orgs, patients, shares, messages and settings are untyped String-keyed maps, so readers must
 * look up keys and cast values themselves.
 */
data class UiState(
    val navigationRevision: Int = 0,
    val inboxRevision: Int = 0,
    val legalAccepted: Boolean = false,
    val loading: Boolean = false,
    val email: String = "",
    val signedIn: Boolean = false,
    val demo: Boolean = false,
    val global: Boolean = false,
    val orgs: List<Map<String, Any?>> = emptyList(),
    val org: Map<String, Any?>? = null,
    val specialty: String = "",
    val workspace: String = "",
    val screen: String = "home",
    val rows: List<Map<String, Any?>> = emptyList(),
    val patients: List<Map<String, Any?>> = emptyList(),
    val patient: Map<String, Any?>? = null,
    val shares: List<Map<String, Any?>> = emptyList(),
    val messages: List<Map<String, Any?>> = emptyList(),
    val activeShare: Map<String, Any?>? = null,
    val settings: Map<String, Any?> = emptyMap(),
    val error: String = "",
    val notice: String = ""
)

/*
 * Builds the callable name and the request payload for a history fetch, adding cursor and org keys
 * only when they are non-null.
 */
package com.velvavio.iclinicsalud

class HistoryRequest(val cursor: String?) {
    /**
     * Any non-null org, even an empty one, selects clinicReception.
     */
    fun callable(org: String? = null) = org?.let { "clinicReception" } ?: "clinicalAgenda"
    fun payload(workspace: String, appointment: String, org: String? = null): Map<String, Any> =
        mapOf("action" to "history", "workspace" to workspace, "appointment" to appointment) +
            (cursor?.let { mapOf("cursor" to it) } ?: emptyMap()) +
            (org?.let { mapOf("org" to it) } ?: emptyMap())
}

/*
 * Tracks paged loading of appointment history as an immutable state, where each transition returns
 * a copy. begin records a pending request holding the current cursor; succeed or fail then needs
 * that same request instance, and after close they and begin return the state unchanged.
 */
package com.velvavio.iclinicsalud

data class AppointmentHistoryState(
    val entries: List<Map<String, Any?>> = emptyList(),
    val next: String? = null,
    val since: Long = 0L,
    val loaded: Boolean = false,
    val error: String = "",
    val pending: HistoryRequest? = null,
    val closed: Boolean = false
) {
    fun begin(): AppointmentHistoryState {
        // Nothing starts while closed, while a request is pending, or once a load has returned no
        // next cursor.
        if (closed || pending != null || (loaded && next == null)) return this
        return copy(error = "", pending = HistoryRequest(next))
    }

    fun succeed(request: HistoryRequest, response: Map<String, Any?>): AppointmentHistoryState {
        // Only the exact request instance that is pending may complete it
        if (closed || pending !== request) return this
        // since is taken only from a request made without a cursor; a blank next becomes null,
        // which stops begin.
        return copy(
            entries = AppointmentHistory.merge(entries, rows(response, "entries")),
            next = text(response, "next").ifBlank { null },
            since = if (request.cursor == null) number(response, "since") else since,
            loaded = true,
            error = "",
            pending = null
        )
    }

    fun fail(request: HistoryRequest, message: String): AppointmentHistoryState {
        if (closed || pending !== request) return this
        return copy(error = message, pending = null)
    }

    fun close(): AppointmentHistoryState = copy(pending = null, closed = true)
}

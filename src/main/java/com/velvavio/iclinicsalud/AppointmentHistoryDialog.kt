/*
 * Shows an appointment's change history in a dialog, loading it page by page through the
 * repository. One AppointmentHistoryState lives in a MutableState. loadAppointmentHistory asks it
 * to begin() a request, runs repository.call in a coroutine from the composable's scope, and
 * writes succeed or fail back into that state. The UI reads pending, loaded, entries, since, error
 * and next to choose what to draw, and the same loader serves the first load, "Ver más" and
 * "Reintentar".
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

@Composable
fun AppointmentHistoryDialog(
    repo: Repository,
    workspace: String,
    appointment: String,
    org: String? = null,
    onClose: () -> Unit,
) {
    // All remembered state is reset when the user, store or target appointment changes.
    key(repo, repo.currentUid, repo.demoStore, org, workspace, appointment) {
        val state = remember { mutableStateOf(AppointmentHistoryState()) }
        // Coroutines from this scope are cancelled when the keyed block leaves composition,
        // including on a key change, so a load for an old appointment stops with it.
        val scope = rememberCoroutineScope()

        DisposableEffect(Unit) {
            onDispose {
                state.value = state.value.close()
            }
        }

        // Keyed on Unit, this runs once per keyed block: on first show and again after a key
        // change resets the state.
        LaunchedEffect(Unit) {
            loadAppointmentHistory(scope, state, repo, org, workspace, appointment)
        }

        AlertDialog(
            onDismissRequest = { closeAppointmentHistory(onClose, state) },
            confirmButton = {
                TextButton(onClick = { closeAppointmentHistory(onClose, state) }) { Text("Cerrar") }
            },
            title = { Text("Historial de la cita") },
            text = {
                Column(
                    Modifier
                        .heightIn(max = 480.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (state.value.pending != null) Text("Cargando historial…")
                    // loaded keeps the empty message hidden until the first response has arrived.
                    if (state.value.loaded && state.value.entries.isEmpty()) Text("Sin entradas todavía.")

                    for (entry in state.value.entries)
                        Column {
                            // Entries with a blank label show their kind instead.
                            Text(
                                entry.text("label").ifBlank { entry.text("kind") },
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text("${AppointmentHistory.whenText(entry.number("at"))} · ${entry.text("who")}")
                            // A blank change text becomes null so no empty line is drawn.
                            val change = AppointmentHistory.change(entry).ifBlank { null }
                            if (change != null) Text(change)
                        }

                    if (state.value.since > 0)
                        Text(
                            "Historial disponible desde el ${AppointmentHistory.whenText(state.value.since, false)}. " +
                                "Los cambios anteriores no se registraron.",
                        )
                    if (state.value.error.isNotBlank())
                        Text(state.value.error, color = MaterialTheme.colorScheme.error)

                    // One button serves both cases: on error it retries, otherwise it loads more
                    // while next is set. It is disabled while a request is pending so loads do not
                    // overlap.
                    if (state.value.error.isNotBlank() || state.value.next != null)
                        TextButton(
                            onClick = { loadAppointmentHistory(scope, state, repo, org, workspace, appointment) },
                            enabled = state.value.pending == null,
                        ) { Text(if (state.value.error.isNotBlank()) "Reintentar" else "Ver más") }
                }
            },
        )
    }
}

/**
 * Only replaces the state with close(); the caller's onClose decides whether the dialog actually
 * leaves the screen.
 */
private fun closeAppointmentHistory(onClose: () -> Unit, state: MutableState<AppointmentHistoryState>) {
    state.value = state.value.close()
    onClose()
}

private fun loadAppointmentHistory(
    scope: CoroutineScope,
    state: MutableState<AppointmentHistoryState>,
    repository: Repository,
    org: String?,
    workspace: String,
    appointment: String,
) {
    val next = state.value.begin()
    // begin() hands back the same state when there is nothing new to load.
    if (next === state.value) return
    state.value = next
    // When begin() yields a new state with no pending request, that state is kept but nothing is
    // fetched.
    val pending = next.pending ?: return
    scope.launch {
        try {
            val response = repository.call(pending.callable(org), pending.payload(workspace, appointment, org))
            // If the scope was cancelled during the call, this throws instead of writing a result
            // into a closed or rekeyed dialog's state.
            ensureActive()
            state.value = state.value.succeed(pending, response)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Other failures become the error text, with a fixed message when the exception has
            // none; the dialog then offers Reintentar.
            state.value = state.value.fail(
                pending,
                cause.localizedMessage ?: "No se pudo cargar el historial",
            )
        }
    }
}

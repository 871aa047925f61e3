package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * False once now reaches expires (strict bound), and always false for a blank ticket or when
 * disabled.
 */
fun rempeMayPoll(
    ticket: String, expires: Long, now: Long, enabled: Boolean
): Boolean = enabled && ticket.isNotBlank() && now < expires

/**
 * Calls clinicalRempe for the patient p, as the call inside RempeScreen does. Action, workspace and
 * patient are added last, so they override any same-named keys in data. A reply for a cancelled
 * coroutine or for another signed-in user is never returned.
 */
internal suspend fun rempeCall(model: ClinicModel, s: UiState, p: Map<String, Any?>, action: String, data: Map<String, Any?> = emptyMap()): Map<String, Any?> { val owner = model.repo.auth.currentUser?.uid; return (data + mapOf("action" to action, "workspace" to s.workspace, "patient" to text(p, "id"))).let { model.repo.call("clinicalRempe", it) }.also { currentCoroutineContext().ensureActive(); if (owner != model.repo.auth.currentUser?.uid) error("La sesión ha cambiado") } }

/**
 * Reloads the treatments for the ticket into rows, as the refresh inside RempeScreen does. A reply
 * flagging new prescriptions, or any failure, stops polling.
 */
internal suspend fun refresh(f: FeatureState, ticket: MutableState<String>, model: ClinicModel, s: UiState, p: Map<String, Any?>, rows: MutableState<List<Map<String, Any?>>>, polling: MutableState<Boolean>) { try {
    val out = rempeCall(model, s, p, "treatments", mapOf("ticket" to ticket.value))
    rows.value = rows(out, "rows"); if (out["newPrescriptions"] == true) polling.value = false
    val hidden = (out["otherContexts"] as? Number)?.toInt() ?: 0
    // A negative otherContexts means the other contexts could not be checked, not that none exist.
    f.message = when { rows.value.isNotEmpty() -> "Tratamientos actualizados."; hidden > 0 -> "Hay $hidden prescripciones en otros contextos; no se muestran en esta consulta."; hidden < 0 -> "No hay recetas en esta consulta; no se pudo comprobar el resto."; else -> "Sin prescripciones en esta consulta. Comprueba que se firmaron." }
} catch (error: Exception) { if (error is CancellationException) throw error; polling.value = false; throw error } }

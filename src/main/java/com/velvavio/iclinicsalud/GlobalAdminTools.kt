/*
 * Renders a global administration screen with four tools: fiscal declaration versions, REMPe TEST
 * setup, conversion of old appointments, and AI trial invitations. Picking a tool calls loadTool,
 * which checks global-admin access and then fills the shared data or rows state from server calls
 * made through globalCall. Most changes go through mutate, which only queues a message and an
 * action. The dialog at the end runs that action after the user confirms; the action checks access
 * again with a recent-login requirement, calls the server and reloads the tool. recentAdminLogin
 * and backfillCursor are pure checks for the login-age window and for cursor progress when paging.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.Instant
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.tasks.await

/**
 * All screen state is held in remember slots here and passed by reference to the top-level
 * helpers, so loadTool and mutate write directly into what this composable reads. data holds
 * map-shaped results for fiscal and ia, and rows holds the directory list for rempe.
 */
@Composable
fun GlobalAdminTools(model: ClinicModel, external: (String) -> Unit) {
    val repository = model.repo
    val state = featureState()
    val tool = remember { mutableStateOf("") }
    val data = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val rows = remember { mutableStateOf(emptyList<Map<String, Any?>>()) }
    val selectedWorkspace = remember { mutableStateOf("") }
    val selectedUid = remember { mutableStateOf("") }
    val aiEmail = remember { mutableStateOf("") }
    val aiDays = remember { mutableStateOf("14") }
    val backfill = remember { mutableStateOf("") }
    // A non-null value holds the dialog message and the suspended work to run on confirm. Only one
    // action can be pending; a newer request overwrites an older one.
    val confirmation = remember { mutableStateOf<Pair<String, suspend () -> Unit>?>(null) }
    Panel("Herramientas globales") {
        Choose("Herramienta", tool.value, listOf("" to "Selecciona", "fiscal" to "Versiones fiscales y declaración", "rempe" to "REMPe TEST", "backfill" to "Convertir citas antiguas", "ia" to "Pruebas de IA")) {
            // Switching tools is ignored while busy. Otherwise data, rows and the backfill text
            // are cleared so the previous tool's results never appear under the new one.
            if (!state.busy) { tool.value = it; data.value = emptyMap(); rows.value = emptyList(); backfill.value = "" }
        }
        Text("Las acciones sensibles requieren haber iniciado sesión en los últimos cinco minutos. Si caduca, vuelve a entrar; se mantiene la verificación en dos pasos.")
        FeatureStatus(state)
        // The button is shown for every non-blank tool, including backfill. loadTool has no
        // backfill branch, so for that tool it only clears state and checks admin access.
        if (tool.value.isNotBlank()) Action("Actualizar / Reintentar", !state.busy) { state.run { loadTool(repository, data, rows, tool, selectedWorkspace, selectedUid) } }
        when (tool.value) {
            "fiscal" -> if (data.value.isNotEmpty()) {
                val candidate = data.value.obj("candidate"); val history = data.value.rows("history")
                // A version counts as signed only if some history entry has the same version text.
                // For example, candidate "3" with history "1" and "2" shows the pending label.
                Text("Versión ${candidate.text("version")} · ${if (history.any { it.text("version") == candidate.text("version") }) "Suscrita" else "Pendiente de firma"}")
                candidate.strings("changes").forEach { Text("• $it") }
                candidate.rows("evidence").forEach { Text(it.text("label")) }
                // The expiry line appears only when the certificate map has entries. The subject
                // line below always renders and uses the fallback text when the subject is blank.
                if (data.value.obj("certificate").isNotEmpty()) Text("Certificado válido hasta: ${data.value.obj("certificate").text("expiresAt")}")
                Text(data.value.obj("certificate").text("subject").ifBlank { "Certificado no configurado" })
                history.forEach { item -> Text("Versión ${item.text("version")} · ${item["date"]}"); TextButton(onClick = { external(item.text("url")) }) { Text("Abrir firmado") } }
                Text("La revisión del PDF y la firma con certificado se realizan en el flujo web existente. Puede requerir iniciar sesión de nuevo en el navegador."); TextButton(onClick = { external("https://portal.example/app.html?adminTool=fiscal") }) { Text("Abrir trabajo de declaración fiscal") }
            }
            "ia" -> if (data.value.isNotEmpty()) {
                // The new value is worked out at click time: anything other than exactly true,
                // including a missing key, counts as paused, so the toggle sends true.
                Text(if (data.value["enabled"] == true) "Pruebas habilitadas" else "Pruebas pausadas"); Action("Activar / pausar pruebas", !state.busy) { val next = data.value["enabled"] != true; mutate(repository, state, data, rows, tool, selectedWorkspace, selectedUid, confirmation, "¿Cambiar el estado de todas las pruebas?") { setAdminConfig(repository, next) } }
                Field("Correo autorizado", aiEmail.value, { aiEmail.value = it })
                Field("Caducidad en días (1–90)", aiDays.value, { aiDays.value = it })
                // Validation runs before any dialog opens. Non-numeric days become 0 and fail the
                // 1..90 range check; for example "abc" sets the error, while "30" with an address
                // containing '@' queues the confirmation.
                Action("Autorizar / actualizar", !state.busy) { val email = aiEmail.value.trim(); val days = aiDays.value.toIntOrNull() ?: 0
                    if (!email.contains('@') || days !in 1..90) state.error = "Revisa el correo y la caducidad" else mutate(repository, state, data, rows, tool, selectedWorkspace, selectedUid, confirmation, "¿Autorizar $email? Renovar conserva el consumo.") { inviteAdminTrial(repository, email, days) } }
                // The usage limit of 10 is fixed in the label. A missing or non-numeric expiresAt
                // falls back to 0 and is shown as the epoch instant. Retirar only appears for
                // active invites.
                data.value.rows("invites").forEach { invite -> Text("${invite.text("email")} · ${invite.number("used")}/10 · ${if (invite["active"] == true) "Activo" else "Inactivo"}"); Text("Caduca: ${Instant.ofEpochMilli((invite["expiresAt"] as? Number)?.toLong() ?: 0L)}"); if (invite["active"] == true) TextButton(onClick = { mutate(repository, state, data, rows, tool, selectedWorkspace, selectedUid, confirmation, "¿Retirar el acceso de ${invite.text("email")}?") { revokeAdminTrial(repository, invite) } }, enabled = !state.busy) { Text("Retirar acceso") } }
            }
            "rempe" -> {
                // Changing the workspace clears the chosen professional, so a uid from another
                // workspace is never sent with the new workspace.
                Choose("Espacio", selectedWorkspace.value, rows.value.map { it.text("workspace") to "${it.text("name")} · ${it.text("specialty")}" }) { selectedWorkspace.value = it; selectedUid.value = "" }
                // row is null when nothing matches the selection, which hides all actions below.
                // In that case professionals is empty, so the second selector has no choices.
                val row = rows.value.find { it.text("workspace") == selectedWorkspace.value }; val professionals = row?.rows("professionals").orEmpty()
                Choose("Profesional", selectedUid.value, professionals.map { it.text("uid") to "${it.text("name")}${if (it["bound"] == true) " · vinculado" else " · sin vincular"}" }) { selectedUid.value = it }
                if (row != null) {
                    // The selection is copied into plain values, so each queued action sends the
                    // workspace and uid that were shown when its lambda was built.
                    val workspace = selectedWorkspace.value; val uid = selectedUid.value
                    Text(if (row["patientReady"] == true) "Paciente ficticio preparado" else "Paciente ficticio pendiente")
                    // Binding and both PDF actions stay disabled until a professional is chosen;
                    // creating the fictitious patient needs only the workspace.
                    Action("Vincular médico de prueba", !state.busy && uid.isNotBlank()) { mutate(repository, state, data, rows, tool, selectedWorkspace, selectedUid, confirmation, "¿Confirmar operación REMPe TEST en ${row.text("name")}? Solo datos ficticios.") { repository.globalCall("clinicalRempeAdmin", mapOf("action" to "bindDefault", "workspace" to workspace, "uid" to uid)) } }
                    Action("Crear paciente ficticio", !state.busy) { mutate(repository, state, data, rows, tool, selectedWorkspace, selectedUid, confirmation, "¿Confirmar operación REMPe TEST en ${row.text("name")}? Solo datos ficticios.") { repository.globalCall("clinicalRempeAdmin", mapOf("action" to "createSyntheticPatient", "workspace" to workspace)) } }
                    // Enabling the PDF is offered only for the Ginecología specialty and uses its
                    // own stronger confirmation text. Disabling below sends enabled false and
                    // confirmed true directly for any specialty.
                    if (row.text("specialty") == "Ginecología") Action("Habilitar PDF de Ginecología", !state.busy && uid.isNotBlank()) { mutate(repository, state, data, rows, tool, selectedWorkspace, selectedUid, confirmation, "Confirmo que REMPe ha verificado que el PDF está aislado a este espacio de Ginecología y no expone otras especialidades o centros.") { setReportScope(repository, workspace, uid) } }
                    Action("Deshabilitar PDF", !state.busy && uid.isNotBlank()) { mutate(repository, state, data, rows, tool, selectedWorkspace, selectedUid, confirmation, "¿Confirmar operación REMPe TEST en ${row.text("name")}? Solo datos ficticios.") { repository.globalCall("clinicalRempeAdmin", mapOf("action" to "setReportScope", "workspace" to workspace, "uid" to uid, "enabled" to false, "confirmed" to true)) } }
                }
            }
            "backfill" -> { Text("Añade hora exacta y recordatorios a citas antiguas. Es idempotente; puede repetirse tras una interrupción."); Text(backfill.value); Action("Convertir citas antiguas", !state.busy) { confirmation.value = "¿Convertir citas, solicitudes, cambios y peticiones a recepción?" to suspend { backfillAppointmentTimes(repository, backfill) } } }
        }
    }
    // Keyed on the tool, so it reruns each time the selection changes. It loads only fiscal, ia
    // and rempe; backfill and the empty choice wait for a manual action.
    LaunchedEffect(tool.value) { if (tool.value in listOf("fiscal", "ia", "rempe")) state.run { loadTool(repository, data, rows, tool, selectedWorkspace, selectedUid) } }
    // Confirming clears the dialog before starting the action under state.run. Dismissing by
    // tapping outside or pressing Cancel has no effect while busy.
    confirmation.value?.let { (text, action) -> AlertDialog(onDismissRequest = { if (!state.busy) confirmation.value = null }, confirmButton = { TextButton(onClick = { confirmation.value = null; state.run { action() } }, enabled = !state.busy) { Text("Confirmar") } }, dismissButton = { TextButton(onClick = { confirmation.value = null }, enabled = !state.busy) { Text("Cancelar") } }, title = { Text("Confirmación") }, text = { Text(text) }) }
}

// Asks for confirmation first; the action runs only after a recent global-admin login and reloads the tool afterwards.
private fun mutate(repository: Repository, state: FeatureState, data: MutableState<Map<String, Any?>>, rows: MutableState<List<Map<String, Any?>>>, tool: MutableState<String>, workspace: MutableState<String>, uid: MutableState<String>, confirmation: MutableState<Pair<String, suspend () -> Unit>?>, message: String, action: suspend () -> Unit) { confirmation.value = message to suspend { data.value = emptyMap(); rows.value = emptyList(); repository.requireGlobalAdmin(true); action(); loadTool(repository, data, rows, tool, workspace, uid); state.saved("Estado actualizado") } }
/**
 * The checks run in order: demo store, signed-in user, a force-refreshed ID token, email_verified,
 * membership of the email in platform/config adminEmails (ignoring case), unchanged user after the
 * awaits, cancellation, then, if requested, login age. auth_time is in seconds and a missing value
 * becomes 0, which recentAdminLogin rejects. For example, auth_time 1000 passes at now 1250 (250
 * s) and fails at now 1400 (400 s).
 */
suspend fun Repository.requireGlobalAdmin(recent: Boolean = false) { if (demoStore != null) throw IllegalArgumentException("Utiliza la cuenta global operativa."); val user = auth.currentUser ?: error("Inicia sesión"); val token = user.getIdToken(true).await(); if (token.claims["email_verified"] != true) throw IllegalArgumentException("Verifica tu correo"); val config = get("platform/config") ?: error("Configuración no disponible"); if (config.strings("adminEmails").none { it.equals(user.email, true) }) throw IllegalArgumentException("Solo administración global"); if (auth.currentUser?.uid != user.uid) throw IllegalArgumentException("La sesión ha cambiado"); currentCoroutineContext().ensureActive(); if (recent) { val authTime = (token.claims["auth_time"] as? Number)?.toLong() ?: 0L; val now = System.currentTimeMillis() / 1000; if (!recentAdminLogin(authTime, now)) throw IllegalArgumentException("Por seguridad, cierra sesión y vuelve a entrar con tu autenticador. La operación requiere un acceso de los últimos cinco minutos.") } }
// Rejects the result if the signed-in user changed while the call was running.
internal suspend fun Repository.globalCall(name: String, payload: Map<String, Any?>): Map<String, Any?> { val uid = currentUid; currentCoroutineContext().ensureActive(); val response = call(name, payload); currentCoroutineContext().ensureActive(); if (auth.currentUser?.uid != uid) throw IllegalArgumentException("La sesión ha cambiado"); return response }

/**
 * State is cleared before the access check, so a failed check leaves the views empty instead of
 * showing old data. This load does not require a recent login, unlike mutations. For rempe, the
 * previous workspace stays selected if it is still listed; otherwise the first row, or none, is
 * selected, and the professional is always reset.
 */
internal suspend fun loadTool(repository: Repository, data: MutableState<Map<String, Any?>>, rows: MutableState<List<Map<String, Any?>>>, tool: MutableState<String>, selectedWorkspace: MutableState<String>, selectedUid: MutableState<String>) { data.value = emptyMap(); rows.value = emptyList(); repository.requireGlobalAdmin(); when (tool.value) {
    "fiscal" -> data.value = repository.globalCall("producerDeclarations", mapOf("action" to "status"))
    "ia" -> data.value = repository.globalCall("demoAiTrials", mapOf("action" to "adminList"))
    // Pages through the directory; a repeated cursor means the server is not advancing.
    "rempe" -> { val all = mutableListOf<Map<String, Any?>>(); val seen = mutableSetOf<String>(); var cursor: String? = null; do { val page = repository.globalCall("clinicalRempeAdmin", mapOf("action" to "directory") + cursor?.let { mapOf("cursor" to it) }.orEmpty()); all += page.rows("rows"); cursor = page["next"] as? String; if (cursor != null && !seen.add(cursor)) throw IllegalArgumentException("El directorio no avanzó") } while (cursor != null); rows.value = all; val selected = all.find { it.text("workspace") == selectedWorkspace.value } ?: all.firstOrNull(); selectedWorkspace.value = selected?.text("workspace").orEmpty(); selectedUid.value = "" }
} }
// Login must be at most five minutes old, allowing up to a minute of clock skew.
fun recentAdminLogin(authTime: Long, now: Long): Boolean = authTime > 0 && now - authTime in -60..300
/**
 * A page marked done ends paging with null. A blank cursor, or one equal to the previous cursor,
 * throws; for example previous "a" with page cursor "a" fails, while "b" is returned for the next
 * request.
 */
fun backfillCursor(page: Map<String, Any?>, previous: String?): String? { if (page["done"] == true) return null; val next = page.text("cursor"); if (next.isBlank() || next == previous) throw IllegalArgumentException("La conversión no avanzó. Actualiza antes de reintentar."); return next }

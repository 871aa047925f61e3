/*
 * Builds a settings screen for the current workspace and user. A launched effect fills three
 * remembered maps (settings, bonus and addons), and the panels read those maps to show summaries.
 * Each Action opens one shared NativeForm: it stores a title and field list in form, and a saver
 * lambda in save. The saver factories at the bottom bind the repository, path and target state for
 * each form. EmailSettings is a dialog that opens while email holds a scope, and it sends every
 * request through one call helper that adds the scope, org and workspace.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
fun SettingsScreen(model: ClinicModel, s: UiState) {
    val feature = featureState()
    val repository = model.repo
    // Per-user settings document path. For example, workspace "w1" and uid "u9" give
    // "workspaces/w1/settings/u9".
    val path = "workspaces/${s.workspace}/settings/${repository.currentUid}"
    val settings = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val bonus = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    val addons = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // A null value means no form is open. A non-null value holds the title and fields that
    // NativeForm shows.
    val form = remember { mutableStateOf<Pair<String, List<Input>>?>(null) }
    // Holds the saver paired with the open form. It starts as a no-op, so save.value can always be
    // invoked.
    val save = remember { mutableStateOf<suspend (Map<String, String>, String) -> Unit>({ _, _ -> }) }
    // Blank means the email dialog is closed. "specialty" or "clinic" opens it with that scope.
    val email = remember { mutableStateOf("") }
    // Opens the native form with the given fields and remembers how to save it.
    fun edit(title: String, fields: List<Input>, callback: suspend (Map<String, String>, String) -> Unit) { save.value = callback; form.value = title to fields }
    // The effect restarts, cancelling any running load, whenever the workspace or feature.revision
    // changes.
    LaunchedEffect(s.workspace, feature.revision) { feature.run { loadSettingsScreen(repository, s, path, settings, bonus, addons) } }
    FeatureStatus(feature)
    Panel("Configuración de ${s.specialty}") {
        Text(s.org?.text("address").orEmpty())
        Text(s.org?.text("phone").orEmpty())
        Action("Nombre y logotipo", !feature.busy) { edit("Perfil", listOf(Input("name", "Nombre", settings.value.text("name")), Input("logo", "URL HTTPS del logotipo", settings.value.text("logo"))), saveProfile(repository, path, settings)) }
    }
    Panel("Franjas de agenda") {
        // Any mode other than "automatic", including a missing one, is shown as the free agenda.
        Text(if (settings.value.obj("agenda").text("mode") == "automatic") "Franjas automáticas" else "Agenda libre: publica y avisa de los huecos que quieras ofrecer")
        Text("Duraciones: ${agendaDurations(settings.value).joinToString(" / ")} min")
        Action("Configurar franjas", !feature.busy) {
            // A blank stored mode preselects "manual", which matches the summary text above.
            val mode = settings.value.obj("agenda").text("mode").ifBlank { "manual" }
            edit("Franjas de agenda", listOf(Input("mode", "Modo", mode, listOf("manual" to "Agenda libre", "automatic" to "Franjas automáticas")), Input("durations", "Duraciones en minutos separadas por comas", agendaDurations(settings.value).joinToString(", "))), saveAgenda(repository, path, settings))
        }
    }
    Panel("Bonos por visitas") {
        // Bonuses count as enabled only when the stored value is the Boolean true.
        Text(if (bonus.value["enabled"] == true) "Después de ${bonus.value.number("visits")} visitas, la siguiente tiene un ${bonus.value.number("discount")} % de descuento." else "Bonos desactivados")
        // Visits and discount fall back to 10 and 100 when they are missing or not positive.
        Action("Configurar bonos", !feature.busy) { edit("Bono por visitas", listOf(Input("enabled", "Activar", (bonus.value["enabled"] == true).toString(), listOf("true" to "Sí", "false" to "No")), Input("visits", "Visitas previas", bonus.value.number("visits")?.takeIf { it > 0 }?.toString() ?: "10"), Input("discount", "Descuento en la siguiente (%) · 100 = gratis", bonus.value.number("discount")?.takeIf { it > 0 }?.toString() ?: "100")), saveBonus(repository, s, bonus)) }
    }
    Panel("Disponibilidad") {
        val week = listOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")
        // Week rows are keyed by day index as a string, where "0" is Lunes and "6" is Domingo. A
        // day with no rows shows "No disponible".
        week.forEachIndexed { index, label -> val rows = settings.value.obj("week").rows(index.toString()); Text("$label: ${rows.joinToString(" / ") { it.text("start") + "–" + it.text("end") }.ifBlank { "No disponible" }}") }
        // Every day gets two start/end slots, with keys s{day}{slot} and e{day}{slot}. For
        // example, "e41" is Viernes · fin 2. That gives 28 slot fields after the margin field.
        Action("Configurar semana", !feature.busy) { edit("Horario semanal", listOf(Input("margin", "Margen entre centros (min)", settings.value.number("margin").toString())) + week.flatMapIndexed { index, label -> (0..1).flatMap { val row = settings.value.obj("week").rows(index.toString()).getOrNull(it).orEmpty(); listOf(Input("s$index$it", "$label · inicio ${it + 1}", row.text("start")), Input("e$index$it", "$label · fin ${it + 1}", row.text("end"))) } }, saveWeek(week, repository, path, settings)) }
        // The date defaults to today(). The label tells the user to leave the start empty to close
        // the day.
        Action("Vacaciones o excepción", !feature.busy) { edit("Excepción", listOf(Input("date", "Fecha", today()), Input("start", "Desde · vacío para cerrar"), Input("end", "Hasta")), saveException(repository, path, settings)) }
        // Adds one remove button per key in the exceptions map, labelled with the raw key.
        settings.value.obj("exceptions").forEach { (key, _) -> TextButton(onClick = { feature.run { removeDateException(repository, path, feature, settings, key) } }, enabled = !feature.busy) { Text("Quitar excepción de $key") } }
    }
    Panel("Recordatorios por la app") {
        Text("Al activarlos se revisan las citas existentes dentro de la antelación elegida. No se envían avisos cuando faltan 30 minutos o menos, ni se repiten los ya enviados.")
        // The notice time defaults to 24 when it is missing or not positive. The choices are
        // limited to 1, 2, 6, 12 and 24 hours.
        Action("Configurar recordatorios", !feature.busy) { edit("Recordatorios", listOf(Input("enabled", "Enviar recordatorio", (settings.value.obj("appReminders")["enabled"] == true).toString(), listOf("false" to "Desactivado", "true" to "Activado")), Input("hours", "Antelación", settings.value.obj("appReminders").number("hours")?.takeIf { it > 0 }?.toString() ?: "24", listOf(1, 2, 6, 12, 24).map { it.toString() to "$it horas" })), saveReminders(repository, path, settings)) }
    }
    // The clinic-level email button appears only when the current user's uid equals the org owner.
    Panel("Correo") { Action("Correo de la especialidad", !feature.busy) { email.value = "specialty" }; if (s.org?.text("owner") == repository.currentUid) Action("Correo de la clínica / consulta", !feature.busy) { email.value = "clinic" } }
    // Each template is stored under documentTemplates.<key>. An empty title falls back to the
    // button label.
    Panel("Textos personalizados") { listOf("consent" to "Consentimiento", "privacy" to "Protección de datos").forEach { (key, label) -> Action(label, !feature.busy) { val templates = settings.value.obj("documentTemplates"); val template = templates.obj(key); edit(label, listOf(Input("title", "Título", template.text("title").ifBlank { label }), Input("text", "Contenido del documento", template.text("text"), multiline = true)), saveTemplate(repository, path, key, settings)) } } }
    Panel("Plantillas clínicas") { ClinicalTemplateLibrary(model, s) }
    Panel("Módulos adicionales") {
        // Add-on flags are read from config.specialties.<specialty> in the addons map.
        val specialty = addons.value.obj("config").obj("specialties").obj(s.specialty)
        // In demo mode, both modules are reported as active whatever the stored flags say.
        Text("Transcripción: " + if (!s.demo && specialty.obj("transcription")["enabled"] != true) "no contratada" else "activa")
        Text("Conversación: " + if (!s.demo && specialty.obj("conversation")["enabled"] != true) "no contratada" else "activa")
        VoiceProfilePanel(model, s)
        Text("WhatsApp: aplazado")
        Action("Facturas y almacén", !feature.busy) { model.screen("inventory") }
    }
    // Dismissing the form sets form.value to null, which removes it. The saver stays stored until
    // the next edit replaces it.
    form.value?.let { (title, fields) -> NativeForm(title, fields, feature, { form.value = null }, save.value) }
    // The close callback resets email to blank, which hides the dialog.
    if (email.value.isNotBlank()) EmailSettings(repository, s, email.value) { email.value = "" }
}

/**
 * Shows a dialog that picks the sender for one email scope. For its own address, the flow is: load
 * the current values, save the address and request a code, verify the code, then save. Every
 * request goes through call.
 */
@Composable
fun EmailSettings(repo: Repository, s: UiState, scope: String, close: () -> Unit) {
    val feature = featureState()
    // The chooser only appears for the specialty scope, so the clinic scope starts on "own" to
    // show the address fields at once.
    val source = remember { mutableStateOf(if (scope == "clinic") "own" else "clinic") }
    val address = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    // In call, later maps win, so the action key and any data keys replace same-named target keys.
    val target = mapOf("scope" to scope, "org" to s.org!!.text("id"), "workspace" to s.workspace)
    // Calls the e-mail settings function for this scope, org and workspace.
    suspend fun call(action: String, data: Map<String, Any?> = emptyMap()) = repo.call("clinicalEmailSettings", target + mapOf("action" to action) + data)
    // Loading is keyed on scope only, so it runs once for each scope the dialog is opened with.
    LaunchedEffect(scope) { feature.run { loadEmailSettings(::call, source, address, name, status) } }
    AlertDialog(
        onDismissRequest = { if (!feature.busy) close() },
        title = { Text("Correo") },
        text = { Column(Modifier.verticalScroll(rememberScrollState())) {
            FeatureStatus(feature)
            if (scope == "specialty") Choose("Remitente", source.value, listOf("clinic" to "Correo de la clínica", "own" to "Correo propio"), enabled = !feature.busy) { source.value = it }
            if (source.value == "own") {
                Field("Nombre visible", name.value, { name.value = it }, enabled = !feature.busy)
                Field("Correo", address.value, { address.value = it }, enabled = !feature.busy)
                Text(status.value)
                // The code is sent before verification, so the user fills in the address and name,
                // presses this, and then enters the code below.
                Action("Guardar y enviar código", !feature.busy) { feature.run { requestEmailCode(s, ::call, source, address, name, status) } }
                Field("Código de verificación", code.value, { code.value = it }, enabled = !feature.busy)
                Action("Verificar código", !feature.busy) { feature.run { confirmEmailCode(s, ::call, code, address, status) } }
            }
        } },
        confirmButton = { TextButton({ feature.run { saveEmailSettings(::call, source, address, name, close) } }, enabled = !feature.busy) { Text("Guardar") } },
        dismissButton = { TextButton(close, enabled = !feature.busy) { Text("Cerrar") } }
    )
}

/* Form savers for SettingsScreen; saving the form reloads the screen. */
private typealias FormSave = suspend (Map<String, String>, String) -> Unit
/**
 * Every saver ignores the form's second argument and passes only the entered values, together with
 * its bound repository, path and state, to the shared save functions.
 */
private fun saveProfile(repository: Repository, path: String, settings: MutableState<Map<String, Any?>>): FormSave = { values, _ -> saveSettingsScreen(repository, path, settings, values) }
private fun saveAgenda(repository: Repository, path: String, settings: MutableState<Map<String, Any?>>): FormSave = { values, _ -> saveModeAndDurations(values, path, repository, settings) }
/**
 * The bonus saver is bound to the UiState rather than the settings path, and it updates the
 * separate bonus map.
 */
private fun saveBonus(repository: Repository, s: UiState, bonus: MutableState<Map<String, Any?>>): FormSave = { values, _ -> saveBonusProgram(values, repository, s, bonus) }
private fun saveWeek(week: List<String>, repository: Repository, path: String, settings: MutableState<Map<String, Any?>>): FormSave = { values, _ -> saveWeeklySchedule(week, values, repository, path, settings) }
private fun saveException(repository: Repository, path: String, settings: MutableState<Map<String, Any?>>): FormSave = { values, _ -> saveDateException(values, path, repository, settings) }
private fun saveReminders(repository: Repository, path: String, settings: MutableState<Map<String, Any?>>): FormSave = { values, _ -> saveAppReminders(repository, path, settings, values) }
/**
 * The key picks which document template (consent or privacy) is written.
 */
private fun saveTemplate(repository: Repository, path: String, key: String, settings: MutableState<Map<String, Any?>>): FormSave = { values, _ -> saveDocumentTemplate(repository, path, key, settings, values) }

/*
 * Renders the global administration area: a filterable directory of organizations or, once an
 * organization is selected on the "global-detail" screen, its administrative record, members,
 * specialties and evidence switches. Filters, the selected organization, its members, its evidence
 * configuration and the form slot live in remembered Compose state, and the last three are reset
 * when the organization changes. Every edit goes through one shared slot: edit stores the title
 * and fields in form and the save callback in save, then NativeForm at the end renders them. Long
 * actions run through feature.run, and its busy flag disables the buttons while one is in
 * progress.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * external receives the link of a demo or platform button; every other navigation goes through
 * model.
 */
@Composable
fun GlobalAdminScreen(model: ClinicModel, s: UiState, external: (String) -> Unit) {
    // Returns before any state is remembered, so without the global flag the screen draws nothing
    // and keeps no state.
    if (!s.global) return
    val feature = featureState()
    val form = remember { mutableStateOf<Pair<String, List<Input>>?>(null) }
    // Starts as a no-op so save.value is always callable; edit replaces it together with the form
    // contents.
    val save = remember { mutableStateOf<suspend (Map<String, String>, String) -> Unit>({ _, _ -> }) }
    val q = remember { mutableStateOf("") }
    val kind = remember { mutableStateOf("") }
    val statusFilter = remember { mutableStateOf("") }
    val confirmSuspend = remember { mutableStateOf(false) }
    // Keyed on the organization id, so the evidence map is cleared only when a different
    // organization is selected.
    val evidence = remember(s.org?.let { text(it, "id") }) { mutableStateOf<Map<String, Any?>>(emptyMap()) }
    // Keyed on the whole s.org map and seeded from it, or left empty when there is none.
    val selected = remember(s.org) { mutableStateOf<Map<String, Any?>>(s.org ?: emptyMap()) }
    val selectedMembers = remember(s.org) { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // With screen "global-detail" but an empty selection, the directory is still shown.
    val detail = s.screen == "global-detail" && selected.value.isNotEmpty()
    // Reloads the selected organization, its members and its evidence configuration
    LaunchedEffect(detail, text(selected.value, "id"), feature.revision) {
        // Restarts when detail toggles, the selected id changes or feature.revision changes; in
        // demo mode nothing loads, so members and evidence stay empty.
        if (detail && !s.demo) feature.run { loadOrganizationDetails(model, selected, selectedMembers, evidence) }
    }
    Text("Administración global", fontSize = 26.sp, fontWeight = FontWeight.Bold)
    Text(s.email); FeatureStatus(feature)
    if (!detail) {
        if (!s.demo) GlobalAdminTools(model, external)
        // Kinds other than clinic and independent fall into neither count, and pending ignores the
        // active flag. For example, a clinic with an owner, an independent without one and a
        // suspended clinic without one give "2 clínicas · 1 autónomos" and "2 pendientes".
        Panel("Organizaciones operativas") { val clinics = s.orgs.count { text(it, "kind") == "clinic" }; val independents = s.orgs.count { text(it, "kind") == "independent" }; Text("$clinics clínicas · $independents autónomos"); val pending = s.orgs.count { text(it, "owner").isBlank() }; Text("$pending pendientes de activar acceso"); Text("Las organizaciones ficticias de las demos están separadas de las altas operativas."); TextButton(onClick = { external("https://portal.example/demos/acceso.html") }) { DemoAccessLabel() } }
        // Kind defaults to clinic and specialty to Fisioterapia; each entry of specialtyNames
        // serves as both value and label.
        Action("Alta de clínica o autónomo", !s.loading && !feature.busy) { edit(save, form, "Nueva organización", listOf(Input("name", "Nombre"), Input("email", "Correo responsable"), Input("kind", "Tipo", "clinic", listOf("clinic" to "Clínica", "independent" to "Autónomo")), Input("specialty", "Especialidad (solo autónomos)", "Fisioterapia", specialtyNames.map { it to it })), { form, _ -> createOrganizationFromForm(form, model) }) }
        Action("Actualizar directorio", !s.loading) { model.screen("global") }
        Field("Buscar nombre, correo o identificador", q.value, { q.value = it })
        Choose("Tipo", kind.value, listOf("" to "Todos", "clinic" to "Clínicas", "independent" to "Autónomos")) { kind.value = it }
        // "pending" only checks for a blank owner, so a suspended organization with no owner
        // matches both "pending" and "suspended".
        Choose("Estado", statusFilter.value, listOf("" to "Todos", "active" to "Activos", "pending" to "Pendientes de acceso", "suspended" to "Suspendidos")) { statusFilter.value = it }
        // An organization counts as active unless it is explicitly marked inactive
        val filtered = s.orgs.filter { org ->
            (kind.value.isBlank() || text(org, "kind") == kind.value) &&
            (q.value.isBlank() || listOf(text(org, "name"), text(org, "ownerEmail"), text(org, "id"))
                .any { it.contains(q.value.trim(), true) }) &&
            when (statusFilter.value) {
                "suspended" -> org["active"] == false; "active" -> org["active"] != false; "pending" -> text(org, "owner").isBlank(); else -> true
            }
        }.sortedBy { text(it, "name").lowercase() }
        // The search term is trimmed and matched case-insensitively against name, owner email and
        // id, so " ana " finds "Clínica Ana"; the line then reads, say, "1 de 10 organizaciones".
        Text("${filtered.size} de ${s.orgs.size} organizaciones")
        // Any kind other than clinic is labelled Autónomo, and an organization without an active
        // key reads as Activo.
        filtered.forEach { org -> Panel(text(org, "name")) { Text("${if (text(org, "kind") == "clinic") "Clínica" else "Autónomo"} · ${if (org["active"] == false) "Suspendido" else "Activo"}"); Text(text(org, "ownerEmail")); Text(if (text(org, "owner").isBlank()) "Acceso pendiente de activación" else "Acceso del responsable activado"); Text("${strings(org, "specialties").size} especialidades"); Action("Gestionar organización", !s.loading) { model.selectOrg(org) } } }
        if (filtered.isEmpty()) Text("No hay organizaciones que coincidan con los filtros.")
        Action("Mi cuenta y seguridad") { model.screen("account") }; TextButton(onClick = { external("https://portal.example/app.html?view=platform") }) { PlatformLinkLabel() }
    } else {
        Action("Volver al directorio") { model.screen("global") }
        // The edit form is prefilled from the selection. Módulos adicionales selects the
        // organization again before switching screen, and the suspend button only opens the
        // confirmation dialog.
        Panel(text(selected.value, "name")) { val org = selected.value; Text("FICHA ADMINISTRATIVA", fontWeight = FontWeight.Bold); Text("Gestionas esta organización como administrador global. El área asistencial pertenece a sus profesionales."); Text("Responsable: ${text(org, "ownerEmail")}"); Text("Estado: ${if (org["active"] == false) "Suspendido" else "Activo"}"); Text("Acceso: ${if (text(org, "owner").isBlank()) "Pendiente de activación" else "Activado"}"); Text("Identificador: ${text(org, "id")}"); Text("Dirección: ${text(org, "address").ifBlank { "Sin configurar" }}"); Text("Teléfono: ${text(org, "phone").ifBlank { "Sin configurar" }}"); Action("Editar datos de la organización", !feature.busy) { edit(save, form, "Datos administrativos", listOf(Input("name", "Nombre", text(selected.value, "name")), Input("address", "Dirección", text(selected.value, "address")), Input("phone", "Teléfono", text(selected.value, "phone"))), { form, _ -> saveOrganizationEdits(form, model, selected) }) }; Action("Módulos adicionales", !feature.busy) { model.selectOrg(selected.value); model.screen("modules") }; Action(if (org["active"] == false) "Reactivar organización" else "Suspender organización", !feature.busy) { confirmSuspend.value = true } }
        // A member's name falls back to its uid. Unlike organizations, a member counts as active
        // only when active is exactly true.
        Panel("Miembros") { selectedMembers.value.forEach { member -> Text(text(member, "name").ifBlank { text(member, "uid") }); Text("${text(member, "role")} · ${if (member["active"] == true) "Activo" else "Inactivo"}"); Text(strings(member, "specialties").joinToString(", ")) }; if (selectedMembers.value.isEmpty()) Text("No hay miembros registrados.") }
        // The responsible is read from specialtyResponsibles under the specialty name. When that
        // is blank, an independent falls back to its owner email and a clinic shows "Responsable
        // pendiente".
        Panel("Especialidades y responsables") { val organization = selected.value; if (strings(organization, "specialties").isEmpty()) Text("La clínica todavía no ha configurado sus especialidades."); strings(organization, "specialties").forEach { specialty -> Text(specialty, fontWeight = FontWeight.Bold); Text(text(obj(organization, "specialtyResponsibles"), specialty).ifBlank { if (text(organization, "kind") == "independent") text(organization, "ownerEmail") else "Responsable pendiente" }) }; Text("La clínica configura sus especialidades desde su propio acceso.") }
        // Specialties come from the evidence map, not the organization, and a switch is on only
        // when config.specialties.<name>.enabled is exactly true. The unavailable notice does not
        // hide the switches, and an empty map outside demo mode leaves the panel blank.
        Panel("Evidencia Clínica") { if (s.demo) Text("La contratación se configura con la cuenta global operativa.") else if (evidence.value.isNotEmpty()) { if (evidence.value["available"] != true) Text("Servicio desactivado globalmente."); strings(evidence.value, "specialties").forEach { specialty -> val active = obj(obj(obj(evidence.value, "config"), "specialties"), specialty)["enabled"] == true; Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) { Text(specialty, modifier = Modifier.weight(1f)); Switch(checked = active, onCheckedChange = { checked -> feature.run { setClinicalEvidenceEnabled(model, specialty, checked, feature, selected) } }, enabled = !feature.busy) } } } }
    }
    // Dismissing the form clears the slot; the callback stays in save until edit replaces it.
    form.value?.let { (title, fields) -> NativeForm(title, fields, feature, { form.value = null }, save.value) }
    // The dialog cannot be dismissed or cancelled while busy, and its title follows the current
    // active flag, as the detail button does.
    if (confirmSuspend.value) { val organization = selected.value; AlertDialog(onDismissRequest = { if (!feature.busy) confirmSuspend.value = false }, confirmButton = { TextButton(onClick = { feature.run { toggleOrganizationActive(model, feature, selected, confirmSuspend) } }, enabled = !feature.busy) { ConfirmStatusLabel() } }, dismissButton = { TextButton(onClick = { confirmSuspend.value = false }, enabled = !feature.busy) { CancelLabel() } }, title = { Text(if (organization["active"] == false) "Reactivar organización" else "Suspender organización") }, text = { Text("${text(organization, "name")} · El cambio afecta al acceso de esta organización.") }) }
}
// Opens the native form and sets the callback that saves it
private fun edit(save: MutableState<suspend (Map<String, String>, String) -> Unit>, form: MutableState<Pair<String, List<Input>>?>, title: String, fields: List<Input>, callback: suspend (Map<String, String>, String) -> Unit) { save.value = callback; form.value = title to fields }

/*
 * Builds the Compose screens for an organization's account, its links to clinics, its
 * administration and its paid modules per specialty. OrganizationScreen picks one of three layouts
 * from s.screen: "centers", "account" or "account-legal", or otherwise the admin view. Loaded data
 * lives in remembered MutableState holders that the load and action helpers receive and overwrite,
 * and a LaunchedEffect reloads them. Actions either run at once through feature.run or go through
 * edit, which stores a title, fields and a suspend save lambda for NativeForm to call on submit.
 * PaidModulesScreen follows the same load-then-form pattern for module pricing.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Interpolated into all three legal document links, so changing it changes which versioned
 * documents the account screen and the agreement dialog open.
 */
const val legalVersion = "2026-12-07.1"

@Composable fun OrganizationScreen(model: ClinicModel, s: UiState, external: (String) -> Unit) {
    val repo = model.repo
    val feature = featureState()
    val orgId = s.org?.text("id")
    // Keyed on orgId, so switching to another org resets the holder to the new s.org; with no org
    // it holds an empty map and every text lookup reads from that.
    val orgState = remember(orgId) { mutableStateOf(s.org ?: emptyMap()) }; var org by orgState
    // The holders themselves, not just their values, go to the helpers so that loading can replace
    // the lists.
    val membersState = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }; var members by membersState
    val requestsState = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }; var requests by requestsState
    val centersState = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }; var centers by centersState
    var form by remember { mutableStateOf<Pair<String, List<Input>>?>(null) }
    // Starts as a no-op; edit swaps in the real save action before it sets form, so NativeForm
    // never sees a stale action from an earlier form.
    var submit by remember { mutableStateOf<suspend (Map<String, String>, String) -> Unit>({ _, _ -> }) }
    var showSendDialog by remember { mutableStateOf(false) }
    // Kept as a holder so saveLegalAgreement can set it to false after saving.
    val legalDialogState = remember { mutableStateOf(false) }; var showLegalDialog by legalDialogState
    // Opens the native form and keeps the action to run when it is submitted.
    fun edit(title: String, fields: List<Input>, save: suspend (Map<String, String>, String) -> Unit) {
        submit = save
        form = title to fields
    }
    // Reloads when the screen, the org id or feature.revision changes; loadOrganization fills
    // the list states and replaces orgState.
    LaunchedEffect(s.screen, org.text("id"), feature.revision) { feature.run { loadOrganization(s, repo, centersState, requestsState, orgState, membersState) } }
    FeatureStatus(feature)
    if (s.screen == "centers") {
        Panel("Clínicas donde trabajo") {
            // The user's own "independent" org stands for the practitioner; without one, only the
            // notice and the request list are shown.
            val practitioner = s.orgs.firstOrNull { it.text("kind") == "independent" && it.text("owner") == repo.currentUid }
            if (practitioner == null) {
                Text("El administrador global debe darte de alta como autónomo para solicitar una vinculación.")
            } else {
                centers.forEach { center ->
                    Text(center.text("name")); Text(center.text("address"))
                    // Builds a name field plus one No/Solicitar select per center specialty, each
                    // defaulting to "false"; a center with specialties A and B gives three inputs
                    // keyed name, A and B.
                    Action("Solicitar vinculación", !feature.busy) { edit("Vinculación", listOf(Input("name", "Nombre profesional")) + center.strings("specialties").map { Input(it, it, "false", listOf("false" to "No", "true" to "Solicitar")) }) { data, _ -> submitJoinRequest(data, center, practitioner, repo) } }
                }
            }
            // Statuses missing from statusLabels are shown raw.
            requests.forEach { Text(it.text("name") + " · " + (statusLabels[it.text("status")] ?: it.text("status"))) }
        }
    } else if (s.screen == "account" || s.screen == "account-legal") {
        // Notification, security and update controls appear only on "account"; "account-legal"
        // drops them and adds the acceptance checkboxes below.
        if (s.screen == "account") { NotificationSettings(repo); AccountSecurityPanel(model, s); UpdateCheckButton(viewModel()) }
        Panel("Mi cuenta") {
            Text(s.email); Text("Identificador para compartir documentos contigo:"); Text(repo.currentUid)
            TextButton({ external("https://portal.example/legal/versions/$legalVersion/condiciones.html") }) { Text("Condiciones de uso") }
            TextButton({ external("https://portal.example/legal/versions/$legalVersion/privacidad.html") }) { Text("Política de privacidad") }
            if (s.screen == "account-legal") {
                // Both boxes start unchecked, and the accept action stays disabled until both are
                // ticked and no feature call is busy.
                val acceptTerms = remember { mutableStateOf(false) }; val acceptPrivacy = remember { mutableStateOf(false) }
                Column { Checkbox(acceptTerms.value, { acceptTerms.value = it }); Text("Acepto las condiciones de uso")
                    Checkbox(acceptPrivacy.value, { acceptPrivacy.value = it }); Text("He leído la información de privacidad") }
                Action("Aceptar y continuar", acceptTerms.value && acceptPrivacy.value && !feature.busy) { feature.run { acceptLegal(repo, model) } }
            }
            // Type defaults to "Acceso" and scope to "account"; center and detail are free text,
            // and every submission gets a fresh id from newId().
            Action("Solicitar privacidad o baja", !feature.busy) { edit("Ejercicio de derechos", listOf(Input("type", "Solicitud", "Acceso", listOf("Acceso", "Rectificación", "Supresión / baja", "Limitación", "Oposición", "Portabilidad", "Retirar consentimiento", "Otra consulta de privacidad").map { it to it }), Input("scope", "Ámbito", "account", listOf("account" to "Cuenta de la plataforma", "clinical" to "Datos clínicos")), Input("center", "Centro responsable"), Input("text", "Detalle de la solicitud", multiline = true))) { data, _ -> submitPrivacyRequest(data, newId(), repo, s) } }
        }
    } else {
        Panel("Administración de ${org.text("name")}") {
            Action("Correo de la clínica", !feature.busy) { showSendDialog = true }
            // Each field is prefilled from the matching key under org's legalIdentity, so an unset
            // key shows whatever text returns for it.
            Action("Identificación fiscal y legal", !feature.busy) { edit("Datos fiscales", listOf("name" to "Razón social / nombre", "taxId" to "NIF", "address" to "Dirección fiscal", "email" to "Correo de privacidad", "representative" to "Representante").map { (key, label) -> Input(key, label, org.obj("legalIdentity").text(key)) }) { data, _ -> patchLegalIdentity(data, repo, orgState) } }
            Action("Encargo de tratamiento", !feature.busy) { showLegalDialog = true }
            // Publishing and reception settings are offered only when the org's kind is "clinic".
            if (org.text("kind") == "clinic") {
                Action("Publicar clínica para vinculaciones", !feature.busy) { feature.run { savePublicCenter(repo, feature, orgState) } }
                // The select shows "true" only when receptionEnabled is exactly Boolean true;
                // stored emails are joined one per line for the multiline field.
                Action("Configurar recepción", !feature.busy) { edit("Recepción centralizada", listOf(Input("enabled", "Activar recepción", (org["receptionEnabled"] == true).toString(), listOf("true" to "Activada", "false" to "Desactivada")), Input("emails", "Correos de recepción · uno por línea", org.strings("receptionEmails").joinToString("\n"), multiline = true))) { data, _ -> configureClinicReception(data, repo, orgState) } }
            }
            Action("Módulos adicionales", !feature.busy) { model.screen("modules") }
        }
        Panel("Solicitudes de profesionales") {
            // Only pending requests are listed; each gets an accept button passing true and a
            // reject button passing false.
            requests.filter { it.text("status") == "pending" }.forEach { request ->
                Text(request.text("name")); Text(request.strings("specialties").joinToString())
                listOf(true to "Aceptar", false to "Rechazar").forEach { (accept, label) ->
                    TextButton({ feature.run { applyJoinRequestDecision(s, repo, request, accept, feature, orgState) } }, enabled = !feature.busy) { Text(label) }
                }
            }
        }
        Panel("Equipo") {
            members.forEach { member ->
                Text(member.text("name").ifBlank { member.text("uid") }); Text(member.strings("specialties").joinToString())
                // The current user's own row gets no toggle; the label depends on active being
                // exactly true.
                if (member.text("uid") != repo.currentUid) TextButton({ feature.run { toggleMemberActive(repo, member, feature) } }, enabled = !feature.busy) { Text(if (member["active"] == true) "Retirar acceso" else "Reactivar") }
            }
        }
    }
    // Closing the form sets form to null, which removes it on the next recomposition.
    form?.let { (title, fields) -> NativeForm(title, fields, feature, { form = null }, submit) }
    if (showSendDialog) EmailSettings(repo, s, "clinic", { showSendDialog = false })
    // Confirming does not close the dialog itself; saveLegalAgreement closes it once the agreement is saved.
    if (showLegalDialog) AlertDialog(onDismissRequest = { showLegalDialog = false }, confirmButton = { TextButton({ feature.run { saveLegalAgreement(s, repo, feature, orgState, legalDialogState) } }, enabled = !feature.busy) { Text("Confirmar") } }, dismissButton = { TextButton({ showLegalDialog = false }) { Text("Cancelar") } }, title = { Text("Encargo de tratamiento") }, text = { Column { Text(org.obj("legalIdentity").text("name")); TextButton({ external("https://portal.example/legal/versions/$legalVersion/encargo-tratamiento.html") }) { Text("Ver encargo") }
        Text("Al confirmar declaras representar a esta organización y aceptar el encargo y los proveedores identificados.")
        FeatureStatus(feature) } })
}

/**
 * Loads the org's paid-module data into dataState, keyed on org id and feature.revision, shows one
 * panel per specialty with three module rows, and lets global users edit a module's enabled flag
 * and monthly fee through NativeForm.
 */
@Composable fun PaidModulesScreen(model: ClinicModel, s: UiState) {
    val feature = featureState(); val dataState = remember { mutableStateOf<Map<String, Any?>>(emptyMap()) }; var data by dataState
    var selected by remember { mutableStateOf<Pair<String, String>?>(null) }
    LaunchedEffect(s.org?.text("id"), feature.revision) { feature.run { loadPaidModules(model, s, dataState) } }
    FeatureStatus(feature)
    data.strings("specialties").forEach { specialty -> Panel(specialty) { listOf("transcription" to "Transcripción clínica", "conversation" to "Consulta con IA · conversación", "whatsapp" to "WhatsApp").forEach { (key, label) ->
        val config = data.obj("config").obj("specialties").obj(specialty).obj(key)
        // && binds tighter than ||, so in demo mode transcription and conversation show as enabled
        // whatever the config says, while WhatsApp always depends on config enabled being true.
        val enabled = s.demo && key in setOf("transcription", "conversation") || config["enabled"] == true
        Text("$label · ${if (enabled) "Activado" else "No contratado"}")
        // Only global users get configure buttons; tapping one stores the specialty and key, and
        // that opens the form below.
        if (s.global) TextButton({ selected = specialty to key }, enabled = !feature.busy) { Text("Configurar $label") }
    } } }
    // The fee is shown through price from monthlyCents and turned back into cents on save.
    selected?.let { (specialty, key) -> val config = data.obj("config").obj("specialties").obj(specialty).obj(key); NativeForm("Módulo · $specialty", listOf(Input("enabled", "Activar contratación", (config["enabled"] == true).toString(), listOf("true" to "Activado", "false" to "Desactivado")), Input("price", "Cuota acordada (€ / mes)", price(config["monthlyCents"]))), feature, { selected = null }) { fields, _ ->
        model.repo.requireGlobalAdmin(true)
        // The select's "true" string becomes a Boolean enabled flag in the request.
        model.repo.call("paidModules", mapOf("action" to "set", "org" to s.org!!.text("id"), "specialty" to specialty, "key" to key, "enabled" to (fields["enabled"] == "true"), "monthlyCents" to cents(fields["price"]!!)))
    } }
}

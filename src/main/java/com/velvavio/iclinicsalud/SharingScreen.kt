/*
 * Renders patient shares and, for clinic organizations, an inbox of document transfers between
 * specialties, and defines the repository calls that create and revoke patient shares. The
 * screen's state sits in remembered holders: loadShares fills shares and inbox inside the
 * LaunchedEffect, and edit stores a form title, its fields and the suspend callback that
 * NativeForm runs on save. Every button is disabled while feature.busy is set. createShare writes
 * the share together with a per-recipient grant on each included plan file in one Firestore batch,
 * and revokeShare deletes the share and clears only the grants that still hold its id.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.tasks.await
import java.time.Instant
import com.velvavio.iclinicsalud.ComposableSingletonsSharingScreen as Labels

/** Patient access shares and document transfers between specialties. */
@Composable
fun SharingScreen(model: ClinicModel, s: UiState, export: (Map<String, Any?>, ByteArray) -> Unit) {
  val feature = featureState()
  val repo = model.repo
  val patient = s.patient
  // The holder itself is kept, not just the delegate, because loadShares writes into it from
  // outside the composition.
  val sharesState = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }; val shares by sharesState
  // Starts as an empty map, so both inbox panels render with no rows until loading finishes.
  val inboxState = remember { mutableStateOf<Map<String, Any?>?>(emptyMap()) }; val inbox by inboxState
  // A non-null receipt shows the dialog at the bottom of the screen; openShare is given the holder
  // so it can set it.
  val receiptState = remember { mutableStateOf<Map<String, Any?>?>(null) }; var receipt by receiptState
  // A non-null value shows NativeForm with this title and these fields.
  var editor by remember { mutableStateOf<Pair<String, List<Input>>?>(null) }
  // Starts as a no-op and is replaced by edit each time a form opens.
  var action by remember { mutableStateOf<suspend (Map<String, String>, String) -> Unit>({ _, _ -> }) }
  // Holds the share waiting for confirmation in the revoke dialog.
  var revoke by remember { mutableStateOf<Map<String, Any?>?>(null) }

  // Opens the form and remembers what to run when it is submitted.
  fun edit(title: String, fields: List<Input>, run: suspend (Map<String, String>, String) -> Unit) {
    editor = title to fields
    action = run
  }

  // Keyed on the patient id text rather than the patient map, so the loader only restarts when the
  // id, the workspace or feature.revision changes.
  LaunchedEffect(s.workspace, patient?.let { text(it, "id") }, feature.revision) {
    feature.run { loadShares(repo, s, patient, sharesState, inboxState) }
  }

  FeatureStatus(feature)

  if (patient != null) {
    Panel("Compartir con paciente o representante") {
      Text("Solo se comparten los documentos y planes seleccionados. Las notas y valoraciones permanecen privadas.")
      // Each document becomes its own toggle named "doc-" plus its id, so a document with id a1
      // yields the field doc-a1, defaulting to "false".
      Action("Crear acceso", !feature.busy, {
        val docs = rows(patient, "documents")
        edit("Compartir documentos", listOf(
          Input("recipient", "Identificador de cuenta del destinatario", if (s.demo) "demo-patient" else ""),
          Input("plans", "Compartir planes y archivos activos", "false", listOf("false" to "No", "true" to "S\u00ed"))
        ) + docs.map { Input("doc-${text(it, "id")}", text(it, "title"), "false", listOf("false" to "No compartir", "true" to "Compartir")) }) { values, id -> submitShare(repo, s, patient, docs, values, id) }
      })
      // Each share lists its recipient and its document titles joined with " · ".
      shares.forEach { share ->
        Text("Cuenta: " + text(share, "recipient"))
        Text(rows(share, "documents").joinToString(" · ") { text(it, "title") })
        TextButton(onClick = { model.chat(share) }, enabled = !feature.busy, content = Labels.openChatLabel)
        TextButton(onClick = { revoke = share }, enabled = !feature.busy, content = Labels.revokeAccessLabel)
      }
    }
  }

  // Skipped entirely when org is null or its kind is not "clinic".
  if (s.org?.let { text(it, "kind") } == "clinic") {
    if (patient != null) {
      Action("Compartir documento con otra especialidad", !feature.busy, {
        // Documents and patient files are merged into one list whose option values read "kind|id",
        // so file f9 becomes "file|f9"; the default is the first entry, or an empty string when
        // there are none.
        val docs = rows(patient, "documents").map { Triple("document", text(it, "id"), text(it, "title")) } + rows(patient, "patientFiles").map { Triple("file", text(it, "id"), text(it, "title")) }
        // The current specialty is left out, so a transfer cannot target itself.
        val specialties = strings(s.org, "specialties").filter { it != s.specialty }
        edit("Compartir entre especialidades", listOf(
          Input("item", "Documento", docs.firstOrNull()?.let { "${it.first}|${it.second}" } ?: "", docs.map { "${it.first}|${it.second}" to it.third }),
          Input("target", "Especialidad destinataria", specialties.firstOrNull() ?: "", specialties.map { it to it }),
          Input("confirm", "He comprobado el documento y destinatario", "false", listOf("false" to "Pendiente de revisar", "true" to "Confirmado"))
        )) { values, id -> confirmShare(patient, s, repo, values, id) }
      })
    }
    // A single loop draws two panels, reading the "incoming" and "outgoing" lists from inbox.
    listOf("incoming" to "Documentos recibidos", "outgoing" to "Documentos enviados").forEach { (mode, label) ->
      Panel(label) {
        rows(inbox, mode).forEach { transfer ->
          Text(text(transfer, "title"))
          Text(text(transfer, "patientName"))
          Text("${text(transfer, "sourceSpecialty")} \u2192 ${text(transfer, "targetSpecialty")}")
          Text(if (text(transfer, "status") == "active") "Acceso activo" else "Acceso retirado")
          // Only active transfers get buttons; any other status is shown as withdrawn.
          if (text(transfer, "status") == "active") {
            TextButton(onClick = { feature.run { openShare(repo, s, transfer, export, receiptState) } }, enabled = !feature.busy, content = Labels.openDocumentLabel)
            // Senders can revoke, and receivers can link the document to one of their own
            // patients.
            if (mode == "outgoing") {
              TextButton(onClick = { feature.run { revokeShare(repo, s, transfer, feature) } }, enabled = !feature.busy, content = Labels.revokeSpecialtyAccessLabel)
            } else {
              TextButton(onClick = {
                edit("Vincular documento recibido", listOf(
                  Input("patient", "Paciente de esta especialidad", s.patients.firstOrNull()?.let { text(it, "id") } ?: "", s.patients.map { text(it, "id") to text(it, "name") }),
                  Input("confirm", "He comprobado la identidad", "false", listOf("false" to "Pendiente", "true" to "Confirmado"))
                )) { values, id -> linkShare(repo, s, transfer, values, id) }
              }, enabled = !feature.busy, content = Labels.linkToOwnRecordLabel)
            }
          }
        }
      }
    }
  }

  // Closing clears editor, and saving runs the callback stored by edit.
  editor?.let { (title, fields) -> NativeForm(title, fields, feature, { editor = null }, agendaSubmission = true, save = action) }
  // Confirming calls Repository.revokeShare on the stored share.
  revoke?.let { share -> ConfirmAction("Retirar acceso", "El destinatario dejar\u00e1 de acceder a este espacio compartido. Las descargas previas no se pueden recuperar.", feature, { revoke = null }) { repo.revokeShare(share) } }
  receipt?.let { item -> AlertDialog(onDismissRequest = { receipt = null }, confirmButton = { TextButton(onClick = { receipt = null }, content = Labels.closeLabel) }, title = { Text(text(item, "title")) }, text = { Text(text(item, "text")) }) }
}

suspend fun Repository.createShare(w: String, p: Map<String, Any?>, org: Map<String, Any?>, specialty: String, recipient: String, documentIds: Set<String>, plans: Boolean, id: String) {
  // Allows 1 to 128 letters, digits, hyphens or underscores, so "demo-patient" passes and "a b"
  // fails with this message.
  require(recipient.matches(Regex("[-_a-zA-Z0-9]{1,128}"))) { "Indica el identificador de cuenta del destinatario" }
  // A file is included only when plans is set and both flags are the Boolean true.
  val files = if (plans) rows(p, "planFiles").filter { it["shared"] == true && it["active"] == true } else emptyList()
  // fileIds is stored so revokeShare can later find the grants; sharedAt is the UTC ISO-8601 text
  // of Instant.
  val share = mapOf("workspace" to w, "recipient" to recipient, "patientId" to text(p, "id"), "patientName" to text(p, "name"), "center" to text(org, "name"), "specialty" to specialty, "controller" to org["legalIdentity"], "documents" to rows(p, "documents").filter { text(it, "id") in documentIds }, "plans" to if (plans) rows(p, "plans") else emptyList<Any>(), "mealplan" to if (plans) p["mealplan"] ?: emptyList<Any>() else emptyList<Any>(), "planFiles" to files, "fileIds" to files.map { text(it, "id") }, "sharedAt" to Instant.now().toString())
  // In demo mode the share is kept in memory and Firestore is never touched.
  demoStore?.let { it.put("shares/$id", share); return }
  db.batch().apply {
    set(db.document("shares/$id"), share)
    // FieldPath.of keeps the recipient as one field name under grants, and its value is this
    // share's id; if any file document is missing, the update fails and the commit writes nothing.
    files.forEach { update(db.document("workspaces/$w/files/${text(it, "id")}"), FieldPath.of("grants", recipient), id) }
  }.commit().await()
}

suspend fun Repository.revokeShare(share: Map<String, Any?>) {
  demoStore?.let { it.remove("shares/${text(share, "id")}"); return }
  // Inside apply, this refers to the batch, so the repository is captured first.
  val repo = this
  db.batch().apply {
    delete(repo.db.document("shares/${text(share, "id")}"))
    strings(share, "fileIds").forEach { id ->
      val current = repo.get("workspaces/${text(share, "workspace")}/files/$id")
      // Yields null when the file, its grants map or the recipient's entry is absent, and nothing
      // is then deleted.
      val grant = current?.let { obj(it, "grants") }?.get(text(share, "recipient"))
      // Only clear the grant if it still belongs to this share.
      if (grant == text(share, "id")) update(repo.db.document("workspaces/${text(share, "workspace")}/files/$id"), FieldPath.of("grants", text(share, "recipient")), FieldValue.delete())
    }
  }.commit().await()
}

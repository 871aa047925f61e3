package com.velvavio.iclinicsalud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import kotlinx.coroutines.tasks.await
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

fun noticeTitle(row: Map<String, Any?>): String = when (text(row, "type")) {
  "document" -> "Nuevo documento"
  "order" -> "Pedido actualizado"
  "availability" -> "Nuevo horario disponible"
  "appointment-request" -> "Nueva solicitud de cita"
  "appointment-created" -> "Nueva cita"
  "patient-cancelled" -> "Un paciente ha cancelado su cita"
  "clinical-emergency" -> "Acceso de urgencia registrado en una historia clínica"
  "reminder" -> "Recordatorio de cita"
  "appointment-proposal" -> "Cambio de cita pendiente de aceptar"
  "appointment-response" -> when (text(row, "changeStatus")) {
    "accepted" -> "Cambio de cita aceptado"
    "rejected" -> "Cambio de cita rechazado"
    "withdrawn" -> "Propuesta retirada"
    "superseded" -> "Propuesta sin efecto"
    else -> "Respuesta a un cambio de cita"
  }
  "appointment-cancelled" -> "Cita anulada"
  "appointment-updated" -> "Cita modificada"
  "chat" -> "Nuevo mensaje"
  else -> "Aviso de iClinicSalud"
}

/**
 * Returns an empty string for null, a non-string, or text that is not an ISO-8601 instant, rather
 * than throwing. Output is in the device's time zone as dd/MM/yyyy HH:mm.
 */
fun noticeTime(value: Any?): String = try {
  val instant = when (value) {
    is Timestamp -> value.toDate().toInstant()
    else -> Instant.parse((value as? String).orEmpty())
  }
  instant.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
} catch (_: Throwable) {
  ""
}

@Composable
fun InboxBell(model: ClinicModel, s: UiState) {
  val repo = model.repo
  val uid = repo.currentUid
  // Keyed on uid and demo mode so switching account or store drops the previous list at once.
  var rows by remember(uid, s.demo) { mutableStateOf(emptyList<Map<String, Any?>>()) }
  var error by remember(uid) { mutableStateOf("") }
  var opened by remember(uid) { mutableStateOf(false) }
  var loading by remember(uid) { mutableStateOf(true) }
  var refresh by remember(uid) { mutableIntStateOf(0) }
  // Cancelled appointment whose slot may be offered again
  var dialog by remember(uid) { mutableStateOf<Map<String, Any?>?>(null) }
  // Zero is the starting revision, so the inbox only opens when the revision is raised, not on
  // first composition.
  LaunchedEffect(s.inboxRevision) { if (s.inboxRevision > 0) opened = true }
  val feature = featureState()
  val path = "mobileInbox/$uid/events"

  suspend fun markRead(list: List<Map<String, Any?>>) {
    // The path captures the uid from composition, so this stops writes into another account's
    // inbox after a sign-in change.
    require(repo.currentUid == uid) { "La cuenta ha cambiado. Vuelve a abrir los avisos." }
    val unreadRows = list.filter { it["readAt"] == null }
    val demo = repo.demoStore
    if (demo != null) {
      unreadRows.forEach {
        demo.patch("$path/${text(it, "id")}", mapOf("readAt" to Instant.now().toString()))
      }
      // The demo store has no listener, so rows are re-read by hand; the Firestore branch relies
      // on the snapshot listener instead.
      rows = demo.list(path).sortedByDescending { text(it, "at") }.take(50)
      return
    }
    // Skips committing an empty batch when everything is already read.
    if (unreadRows.isNotEmpty()) {
      val batch = repo.db.batch()
      unreadRows.forEach { batch.update(repo.db.document("$path/${text(it, "id")}"), "readAt", FieldValue.serverTimestamp()) }
      batch.commit().await()
    }
  }

  // Bumping refresh re-runs this effect, which removes the old listener and subscribes afresh.
  DisposableEffect(uid, s.demo, refresh) {
    rows = emptyList()
    loading = true
    error = ""
    val demo = repo.demoStore
    val registration: ListenerRegistration?
    if (demo != null) {
      rows = demo.list(path).sortedByDescending { text(it, "at") }.take(50)
      loading = false
      registration = null
    } else {
      // The limit of 50 matches take(50) in the demo branch.
      registration = repo.db.collection(path).orderBy("at", Query.Direction.DESCENDING).limit(50).addSnapshotListener { snapshot, e ->
        loading = false
        if (e != null) {
          error = "No se pudieron cargar los avisos. Pulsa Actualizar para reintentar."
          return@addSnapshotListener
        }
        error = ""
        // The document id is added last, so it overrides any "id" field stored in the data.
        rows = snapshot?.documents?.map { it.data.orEmpty() + ("id" to it.id) } ?: emptyList()
      }
    }
    onDispose { registration?.remove() }
  }
  // Counts only the 50 loaded rows, so the badge shows "50+" at the cap because more unread rows
  // may exist.
  val unread = rows.count { it["readAt"] == null }
  IconButton(onClick = { opened = true }) {
    BadgedBox(
      badge = { if (unread > 0) Badge { Text(if (unread >= 50) "50+" else "$unread") } },
    ) {
      Text("🔔")
    }
  }
  dialog?.let { item ->
    ConfirmAction(
      "Ofrecer el hueco",
      "Se publicará el horario y se avisará a tus pacientes vinculados de esta especialidad. Las reservas requieren tu confirmación.",
      feature,
      { dialog = null },
    ) {
      repo.call(
        "appointmentChanges",
        mapOf("action" to "release", "workspace" to text(item, "workspace"), "appointment" to text(item, "appointment")),
      )
      model.notify("Hueco publicado. Avisos en proceso.")
    }
  }
  if (opened) AlertDialog(
    onDismissRequest = { if (!feature.busy) opened = false },
    title = { Text("Avisos") },
    text = { Column(Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
      FeatureStatus(feature)
      if (loading) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Text("Cargando avisos…")
      }
      if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
      Row(verticalAlignment = Alignment.Top) {
      TextButton(onClick = { refresh += 1 }, enabled = !feature.busy) { Text("Actualizar") }
      TextButton(onClick = {
        feature.run { markRead(rows) }
      }, enabled = !feature.busy && unread > 0) { Text("Marcar todo como leído") }
      }
      if (rows.size >= 50) Text("Se muestran los 50 avisos más recientes.", style = MaterialTheme.typography.bodySmall)
      if (!loading && error.isBlank() && rows.isEmpty()) Text("Todavía no tienes notificaciones.")
      rows.forEach { item ->
        Text((if (item["readAt"] == null) "● " else "") + noticeTitle(item), style = MaterialTheme.typography.titleSmall)
        if (text(item, "date").isNotBlank()) Text(displayDate(text(item, "date")) + " · " + text(item, "time") + if (number(item, "duration") > 0L) " · " + number(item, "duration") + " min" else "")
        Text(noticeTime(item["at"]), style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.Top) {
          TextButton(onClick = { feature.run {
            // If marking fails, the lines below do not run, so the inbox stays open and nothing is
            // navigated.
            markRead(listOf(item))
            opened = false
            if (text(item, "type") == "appointment-request") model.openAgenda(text(item, "workspace")) else model.openNotice(text(item, "type"), text(item, "share"))
          } }, enabled = !feature.busy) { Text("Abrir") }
          if (item["readAt"] == null) TextButton(onClick = { feature.run {
            markRead(listOf(item))
          } }, enabled = !feature.busy) { Text("Marcar como leído") }
        }
        // Only patient cancellations offer to release the slot again.
        if (text(item, "type") == "patient-cancelled") TextButton(onClick = {
          dialog = item
        }, enabled = !feature.busy) { Text("Ver") }
        HorizontalDivider()
      }
    } },
    confirmButton = { TextButton(onClick = { opened = false }, enabled = !feature.busy) { Text("Cerrar") } },
  )
}

/*
 * Lets the professional upload, list, download and select for sharing file-based food and sport
 * plans for the selected patient. readPickedFile reads a picked document. Its bytes are held as
 * pending until the upload form is submitted. uploadPlan then stores the file as a metadata
 * document plus numbered chunk documents and appends the metadata to the patient's planFiles. Each
 * save returns a patient map, which replaces the screen's local copy and is pushed to the model.
 */
package com.velvavio.iclinicsalud

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.time.LocalDate
import kotlinx.coroutines.tasks.await

/**
 * Returns what savePatient returns for the patient with the new plan appended. The file document
 * is written before its chunks, so it carries status uploading until every chunk is stored.
 */
suspend fun Repository.uploadPlan(w: String, p: Map<String, Any?>, name: String, bytes: ByteArray, fields: Map<String, Any?>): Map<String, Any?> {
    val f = encodeFile(name, bytes)
    val id = newId()
    val chunks = strings(f, "chunks")
    // With Kotlin's map plus the right side wins: caller fields override encoded keys, and id,
    // patient, createdBy, chunkCount and grants override both. Chunks stay out of the file
    // document and are stored as separate subdocuments.
    val meta = f.filterKeys { it !="chunks" } + fields + mapOf("id" to id, "patient" to p.text("id"), "createdBy" to currentUid, "chunkCount" to chunks.size, "grants" to emptyMap<String, Any?>())
    put("workspaces/$w/files/$id", meta + mapOf("status" to "uploading"))
    // On failure the partially written chunks and file document are removed before rethrowing
    return try {
        // Without a demo store, chunks and the ready status go out in a single Firestore batch
        if (demoStore == null) db.batch().also { b -> chunks.forEachIndexed { i, c -> b.set(db.document("workspaces/$w/files/$id/chunks/$i"), mapOf("data" to c)) }; b.update(db.document("workspaces/$w/files/$id"), "status", "ready"); b.commit().await() } else { chunks.forEachIndexed { i, c -> put("workspaces/$w/files/$id/chunks/$i", mapOf("data" to c)) }; patch("workspaces/$w/files/$id", mapOf("status" to "ready")) }
        // Earlier plans of the same kind are marked inactive and the new metadata is appended
        // last. Uploading a food plan leaves only the newest food plan active, while sport plans
        // keep their flags.
        val planFiles = rows(p, "planFiles").map { if (it.text("kind")== fields.text("kind")) it + ("active" to false) else it } + meta
        savePatient(w, p + mapOf("planFiles" to planFiles))
    } catch (e: Exception) {
        // Failures during cleanup are swallowed, so the original exception is the one rethrown to
        // the caller.
        try {
            chunks.indices.forEach { remove("workspaces/$w/files/$id/chunks/$it") }
            remove("workspaces/$w/files/$id")
        } catch (ignored: Exception) {
        }
        throw e
    }
}

/** The name and content of a document picked through the Storage Access Framework, at most 4 MiB + 1 byte of it. */
fun readPickedFile(context: Context, uri: Uri): Pair<String, ByteArray> {
    // Falls back to "archivo" when the provider returns no cursor or an empty one.
    val name = context.contentResolver.query(uri, null, null, null, null)?.use { c -> if (c.moveToFirst()) c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) else "archivo" } ?: "archivo"
    // The limit is one byte past 4 MiB (4194305 bytes), so a longer file yields that many bytes
    // instead of exactly 4 MiB. A null stream throws.
    return name to (context.contentResolver.openInputStream(uri)?.use { it.readNBytes(4 * 1024 * 1024 + 1) } ?: throw IllegalStateException("Archivo no disponible"))
}

@Composable
fun PlansScreen(model: ClinicModel, s: UiState, export: (Map<String, Any?>, ByteArray) -> Unit) {
    val repo = model.repo
    val feature = featureState()
    val context = LocalContext.current
    // Keyed on the patient id and version, so the local copy resets when another patient is
    // selected or another section saves. It throws if no patient is set.
    var patient by remember(s.patient?.text("id"), s.patient?.number("version")) { mutableStateOf(s.patient!!) }
    var pendingFile by remember { mutableStateOf<ByteArray?>(null) }
    var pendingName by remember { mutableStateOf("") }
    var pendingKind by remember { mutableStateOf("food") }
    // Reads at most 4 MiB + 1 byte and encodes the file once before keeping the bytes
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> if (uri == null) return@rememberLauncherForActivityResult; feature.run { val (name, data) = readPickedFile(context, uri); pendingName = name; encodeFile(pendingName, data); pendingFile = data } }
    // Zeroes any bytes still pending when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { pendingFile?.fill(0) } }
    FeatureStatus(feature)
    Panel("Planes elaborados por el profesional") {
        // pendingKind is set before launching the picker because the form and the upload read it
        // after the pick returns.
        Action("Subir plan alimentario", !feature.busy) { pendingKind = "food"; picker.launch(arrayOf("application/pdf", "image/png", "image/jpeg")) }
        Action("Subir plan deportivo", !feature.busy) { pendingKind = "sport"; picker.launch(arrayOf("application/pdf", "image/png", "image/jpeg")) }
        Text("Cada nueva versión conserva las anteriores. Selecciona los planes que quieras incluir al compartir con el paciente.")
    }
    // Reversed so the most recently appended plan is listed first.
    rows(patient, "planFiles").reversed().forEach { plan ->
        Panel(plan.text("title")) {
            Text("Versión ${plan.number("version")} · ${plan.text("date")} · ${if (plan["active"] == true) "Vigente" else "Anterior"}")
            Text(plan.text("notes"))
            Text("Revisión: ${plan.text("review")}")
            Text(if (plan["shared"] == true) "Seleccionado para compartir" else "Uso profesional")
            Action("Descargar plan", !feature.busy) { feature.run { val download = repo.downloadFile(s.workspace, plan.text("id")); export(download.first, download.second) } }
            // Only active plans offer this toggle. It flips shared on the row with the same id,
            // saves, and takes the saved patient as the new local copy.
            if (plan["active"] == true) TextButton(onClick = { feature.run { val updated = patient + ("planFiles" to rows(patient, "planFiles").map { if (it.text("id")==plan.text("id")) it + ("shared" to (it["shared"]!=true)) else it }); patient = repo.savePatient(s.workspace, updated); model.updatePatientState(patient); feature.saved() } }, enabled = !feature.busy) { Text(if (plan["shared"] == true) "Excluir del portal" else "Seleccionar para compartir") }
        }
    }
    // The form shows only while bytes are pending, and its close callback zeroes them. Submit
    // rejects a blank title or a date that is not ISO. It then numbers the version one past the
    // highest of the same kind, so food versions 1 and 2 give 3, and no sport plans give 1.
    pendingFile?.let { selectedFile -> NativeForm("Subir plan", listOf(
        Input("title", "Título", if (pendingKind=="food") "Plan alimentario" else "Plan deportivo"),
        Input("date", "Fecha", today()),
        Input("review", "Revisión prevista"),
        Input("notes", "Indicaciones", multiline = true),
        Input("shared", "Seleccionar para compartir", "false", listOf("false" to "No", "true" to "Sí"))
    ), feature, { pendingFile?.fill(0); pendingFile = null }) { f, b -> require(f["title"].orEmpty().isNotBlank()); LocalDate.parse(f["date"]); val version = rows(patient, "planFiles").filter { it.text("kind") == pendingKind }.maxOfOrNull { it.number("version") }?.plus(1) ?: 1L; patient = repo.uploadPlan(s.workspace, patient, pendingName, selectedFile, mapOf("kind" to pendingKind, "title" to f["title"], "date" to f["date"], "review" to f["review"], "notes" to f["notes"], "shared" to (f["shared"] == "true"), "active" to true, "version" to version)); model.updatePatientState(patient) } }
}

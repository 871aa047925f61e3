/*
 * Shows a "Firmar" button that requests a preview of a clinical document and, when the response
 * arrives, opens a dialog over it. For a document already marked signed, the dialog offers a PDF
 * download. Otherwise it collects the signer's name, an acceptance checkbox and finger-drawn
 * strokes, then sends them in a "confirm" call together with the preview's contentHash. Preview,
 * name, acceptance, capacity flag and strokes are all remembered state. Only the preview is keyed
 * to the share and document ids, so changing either id closes the dialog while the other inputs
 * persist. A confirm can only follow a preview, because confirm reads its hash and capacity from
 * the preview.
 */
package com.velvavio.iclinicsalud

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

@Composable
fun SignatureButton(model: ClinicModel, s: UiState, share: Map<String, Any>, document: Map<String, Any>, export: (Map<String, Any>, ByteArray) -> Unit) {
    val shareId = text(share,"id")
    val documentId = text(document,"id")
    // Keyed remember resets this to null whenever shareId or documentId changes, which hides any
    // open dialog.
    val previewDoc = remember(shareId, documentId) { mutableStateOf<Map<String, Any?>?>(null) }
    val name = remember { mutableStateOf("") }
    val accept = remember { mutableStateOf(false) }
    val representative = remember { mutableStateOf(false) }
    // Finished strokes live here, while the stroke being drawn lives in current, so onDragEnd can
    // decide whether to keep it.
    val strokes = remember { mutableStateOf(listOf<List<Offset>>()) }
    val current = remember { mutableStateOf(listOf<Offset>()) }
    val ids = mapOf("share" to shareId, "document" to documentId)
    // One response both opens the dialog and sets the capacity: only an allowedCapacity exactly
    // equal to "representative" selects representative, and anything else, including a missing
    // value, means patient.
    TextButton({ model.genericCall("clinicalDocuments", ids + mapOf("action" to "preview")) { previewDoc.value = it; representative.value = text(it,"allowedCapacity") == "representative" } }, enabled = !s.loading) { Text("Firmar") }
    previewDoc.value?.let { doc ->
        AlertDialog(
            onDismissRequest = { if (!s.loading) previewDoc.value = null },
            title = {
                val content = obj(doc,"content")
                Text(text(content,"title").ifBlank { "Documento" })
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    val controller = obj(doc,"controller")
                    Text("Responsable: " + text(controller,"name").ifBlank { "Solicita su identificación al centro" })
                    Text(text(controller,"email"))
                    Text(text(doc,"signingInformation"))
                    val content = obj(doc,"content")
                    Text(text(content,"text"))
                    if (s.error.isNotBlank()) Text(s.error, color = MaterialTheme.colorScheme.error)
                    // Only a Boolean true counts as signed, so a missing value or the string
                    // "true" shows the signing form instead.
                    if (doc["signed"] == true) {
                        val signature = obj(doc,"signature")
                        Text("Documento ya firmado")
                        Text(text(signature, "signerName"))
                        // The PDF uses the title and text stored inside the signature, not the
                        // preview's content, so the download matches what was actually signed.
                        TextButton({ val signedContent = obj(signature,"content"); export(mapOf("name" to "documento-firmado.pdf", "mime" to "application/pdf"), recordPdf(text(signedContent,"title"), text(signedContent,"text"), signature = signature)) }) { Text("Descargar PDF") }
                    } else {
                        Field("Nombre y apellidos del firmante", name.value, { name.value = it })
                        Text(if (representative.value) "Firmas como representante registrado por el centro" else "Firmas como paciente")
                        Row { Checkbox(accept.value, { accept.value = it }); Text("He leído el documento completo y deseo firmarlo") }
                        Text("Firma con el dedo")
                        // Points are stored normalised to the canvas size (0..1 on each axis)
                        Canvas(Modifier.fillMaxWidth().height(180.dp).background(Color(0xfff0f7f4)).pointerInput(s.loading) {
                            // Keying pointerInput on s.loading restarts gesture detection when
                            // loading changes, and each handler also checks s.loading before
                            // adding points.
                            detectDragGestures(onDragStart = {
                                if (!s.loading) {
                                    // For example, a touch at x=150 on a 300-px-wide canvas stores
                                    // 0.5, and positions outside the canvas are clamped to 0 or 1.
                                    // On drag end, a stroke with a single point is dropped, since
                                    // zipWithNext would draw nothing for it.
                                    current.value = listOf(Offset((it.x / size.width).coerceIn(0f, 1f), (it.y / size.height).coerceIn(0f, 1f)))
                                }
                            }, onDragEnd = { if (current.value.size > 1) strokes.value = strokes.value + listOf(current.value); current.value = emptyList() }, onDragCancel = { current.value = emptyList() }) { change, _ ->
                                val pointCount = strokes.value.sumOf { it.size } + current.value.size
                                // The 6000-point cap counts finished strokes plus the current one.
                                // Once it is reached, further moves are neither recorded nor
                                // consumed.
                                if (!s.loading && pointCount < 6000) { change.consume(); current.value = current.value + Offset((change.position.x / size.width).coerceIn(0f, 1f), (change.position.y / size.height).coerceIn(0f, 1f)) }
                            }
                        }) {
                            (strokes.value + listOf(current.value)).forEach { path ->
                                path.zipWithNext().forEach { (a, b) -> drawLine(ink, Offset(a.x * size.width, a.y * size.height), Offset(b.x * size.width, b.y * size.height), 3f) }
                            }
                        }
                        // Only finished strokes are cleared; the name and checkbox keep their
                        // values.
                        TextButton({ strokes.value = emptyList() }, enabled = !s.loading) { Text("Borrar firma") }
                        Text("El texto firmado, tu cuenta y la fecha se conservan al confirmar.")
                    }
                }
            },
            dismissButton = { TextButton({ previewDoc.value = null }, enabled = !s.loading) { Text("Cerrar") } },
            confirmButton = { if (doc["signed"] != true) TextButton({
                // Each point becomes an [x, y] pair of doubles that stays normalised to 0..1, so
                // the sent strokes do not depend on the canvas size.
                val path = strokes.value.map { line -> line.map { listOf(it.x.toDouble(), it.y.toDouble()) } }
                // accepted is always sent as true, because the button is enabled only with the
                // checkbox ticked, a non-blank name and at least one stroke. On response the
                // dialog closes, but the name, checkbox and strokes are not reset.
                model.genericCall("clinicalDocuments", ids + mapOf("action" to "confirm", "contentHash" to doc["contentHash"], "accepted" to true, "informationVersion" to "2026-09-23", "signerName" to name.value, "capacity" to if (representative.value) "representative" else "patient", "strokes" to path)) { previewDoc.value = null; model.notify("Documento firmado") }
            }, enabled = !s.loading && accept.value && name.value.isNotBlank() && strokes.value.isNotEmpty()) { Text("Confirmar firma") } }
        )
    }
}

/*
 * Builds an invoice draft request from the editor's state and passes it to save, then reports
 * success and closes the editor. Quantities, discounts and withholding are parsed as integers, so
 * text that is not a number throws before anything is saved. A tax code starting with "E" sends
 * rate 0 and is kept as the exemption. The id and version are added only when editing an existing
 * invoice.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

internal suspend fun saveInvoiceDraft(
    kind: String,
    party: SnapshotStateMap<String, String>,
    request: String,
    initial: Map<String, Any?>,
    save: suspend (Map<String, Any?>) -> Unit,
    f: FeatureState,
    close: () -> Unit,
    space: MutableState<String>,
    selectedPatient: MutableState<String>,
    date: MutableState<String>,
    due: MutableState<String>,
    reference: MutableState<String>,
    notes: MutableState<String>,
    retention: MutableState<String>,
    lines: MutableState<List<Map<String, Any?>>>
) {
    // A blank workspace stops the save before any field is parsed.
    require(space.value.isNotBlank()) { "Activa ventas o compras en una especialidad" }
    val body = mapOf(
        "workspace" to space.value, "kind" to kind,
        "patient" to selectedPatient.value, "date" to date.value, "dueDate" to due.value,
        "reference" to reference.value, "notes" to notes.value,
        "counterparty" to party.toMap(), "withholding" to retention.value.toInt(),
        "requestId" to request,
        "lines" to lines.value.map {
            // A code such as "E1" gives rate 0 with "E1" as the exemption, while "21" gives rate
            // 21 and a blank exemption.
            val tax = text(it, "tax")
            mapOf(
                "description" to it["description"], "quantity" to text(it, "quantity").toInt(),
                "unit" to it["unit"], "discount" to text(it, "discount").toInt(),
                "rate" to if (tax.startsWith("E")) 0 else tax.toInt(),
                "exemption" to if (tax.startsWith("E")) tax else ""
            )
        }
    ) + if (text(initial, "id").isBlank()) emptyMap() else
        mapOf("id" to initial["id"], "version" to initial["version"])
    // f.saved and close run only if save returns without throwing.
    save(body)
    f.saved("Borrador guardado")
    close()
}

/*
 * Renders a Compose review of dictation results held in untyped maps. DictationFieldOrigin shows
 * one field's evidence in a collapsible list. DictationReviewPanel lists pending items that can be
 * added as corrected text, added as the literal spoken source, or discarded, plus a collapsible
 * list of unassigned phrases that can be routed to a chosen field. Both composables use
 * DictationOriginText for source lines and corrected terms. Handled items are hidden by their list
 * position, held in remembered state lists.
 */
package com.velvavio.iclinicsalud

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
private fun DictationOriginText(review: Map<String, Any?>, item: Map<String, Any?>) {
    dictationSources(review, item).forEach { Text("• $it") }
    rows(item, "terms").forEach { term ->
        Text("Término corregido: ${text(term, "heard")} → ${text(term, "written")}")
    }
}

@Composable
fun DictationFieldOrigin(review: Map<String, Any?>, field: String) {
    val evidence = rows(obj(review, "evidence"), field)
    if (evidence.isEmpty()) {
        return
    }
    // Keyed on field, so the list collapses again when a different field is passed.
    val expanded = remember(field) { mutableStateOf(false) }
    TextButton(onClick = { expanded.value = !expanded.value }) {
        Text("Origen de «$field» (${evidence.size}) ${if (expanded.value) "▴" else "▾"}")
    }
    if (expanded.value) {
        evidence.forEach { item ->
            Text(text(item, "text"))
            DictationOriginText(review, item)
        }
    }
}

@Composable
fun DictationReviewPanel(
    review: Map<String, Any?>,
    fields: Map<String, String>,
    enabled: Boolean,
    onAdd: (String, String) -> Boolean,
    onDiscard: () -> Unit,
) {
    // Positions in the pending list, not item contents, of entries already added or discarded.
    val discarded = remember { androidx.compose.runtime.mutableStateListOf<Int>() }
    // Positions in the unassigned list of phrases already added.
    val discardedOrigins = remember { androidx.compose.runtime.mutableStateListOf<Int>() }
    // Pairing before filtering keeps the original positions. With three items and position 1
    // discarded, the pairs left are 0 and 2, and later clicks still record the right position.
    val pending = rows(review, "pending").mapIndexed { index, item -> index to item }
        .filterNot { discarded.contains(it.first) }
    if (pending.isNotEmpty()) {
        Text("Por revisar (${pending.size})", style = MaterialTheme.typography.titleMedium)
        Text("La comprobación encontró contenido dudoso. Compara con lo dicho antes de incorporarlo.")
        pending.forEach { (index, item) ->
            val field = text(item, "field")
            Text("$field: ${text(item, "text")}")
            Text(
                "⚠ ${strings(item, "reasons").joinToString(" · ")}",
                color = MaterialTheme.colorScheme.error,
            )
            DictationOriginText(review, item)
            // Enabled only when the item's field is one of the editable fields.
            Action(
                "Añadir a $field",
                enabled && fields.containsKey(field),
            ) {
                // The item is hidden only when onAdd reports success. On false it stays visible so
                // the user can retry.
                if (onAdd(field, text(item, "text"))) {
                    discarded += index
                }
            }
            // The spoken sources joined with spaces. A blank result disables the literal-add
            // button.
            val original = dictationSources(review, item).joinToString(" ")
            Action(
                "Añadir lo dicho literal",
                enabled && fields.containsKey(field) && original.isNotBlank(),
            ) {
                if (onAdd(field, original)) {
                    discarded += index
                }
            }
            // Discarding hides the item unconditionally and then notifies the caller.
            Action("Descartar", enabled) {
                discarded += index
                onDiscard()
            }
        }
    }
    // A missing or non-list value gives an empty list, so the section is not shown.
    val unassigned = ((review["unassigned"] as? List<*>)
        ?: emptyList<Any?>())
        .mapIndexed { index, item -> index to item }
        .filterNot { discardedOrigins.contains(it.first) }
    val showUnassigned = remember { mutableStateOf(false) }
    if (unassigned.isNotEmpty()) {
        TextButton(onClick = { showUnassigned.value = !showUnassigned.value }) {
            Text("Sin asignar (${unassigned.size}) ${if (showUnassigned.value) "▴" else "▾"}")
        }
        if (showUnassigned.value) unassigned.forEach { (index, item) ->
            key(index) {
                val source = dictationSource(review, item)
                Text(source.ifBlank { "Frase de origen no disponible" })
                // Defaults to the first field key. With no fields the choice matches no key, so
                // Añadir stays disabled.
                val field = remember { mutableStateOf(fields.keys.firstOrNull().orEmpty()) }
                SectionTabs(fields.keys.map { it to it }, field.value, enabled) {
                    field.value = it
                }
                Action(
                    "Añadir",
                    enabled && fields.containsKey(field.value) && source.isNotBlank(),
                ) {
                    if (onAdd(field.value, source)) {
                        discardedOrigins += index
                    }
                }
            }
        }
    }
}

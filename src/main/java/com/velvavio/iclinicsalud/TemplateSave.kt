/*
 * Checks the designer's input, passes the map from the supplied builder to the suspending save
 * callback, and closes the designer only after saving returns.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

// Validates the designer input, saves the template built by buildTemplate and closes the designer.
internal suspend fun templateSave(
    save: suspend (template: Map<String, Any?>) -> Unit, onClose: () -> Unit,
    name: MutableState<String>, blocks: MutableState<List<Map<String, Any?>>>,
    initial: Map<String, Any?>?, id: String,
    description: MutableState<String>, visibility: MutableState<String>,
    buildTemplate: (
        initial: Map<String, Any?>?, id: String, name: MutableState<String>,
        description: MutableState<String>, visibility: MutableState<String>,
        blocks: MutableState<List<Map<String, Any?>>>,
    ) -> Map<String, Any?>,
) {
    // A whitespace-only name such as "  " or an empty block list throws here, before anything is
    // built or saved.
    if (name.value.isBlank() || blocks.value.isEmpty()) throw IllegalArgumentException("Indica nombre y campos")
    save(buildTemplate(initial, id, name, description, visibility, blocks))
    // This is reached only if save returns normally; an exception from save skips it, so the
    // designer stays open.
    onClose()
}

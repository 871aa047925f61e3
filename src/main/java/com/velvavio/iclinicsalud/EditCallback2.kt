/*
 * Builds an edit handler that keeps the model and both shared states, so a caller supplies only a
 * title, starting values and an onSave action.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

fun editCallback2(
    model: ClinicModel,
    saveState: MutableState<((Map<String, String>) -> Unit)?>,
    formState: MutableState<Pair<String, Map<String, String>>?>
): (String, Map<String, String>, (Map<String, String>) -> Unit) -> Unit {
    // Each call passes all six values straight to clinicAppEdit, with nothing kept here.
    return { title: String, initial: Map<String, String>, onSave: (Map<String, String>) -> Unit ->
        clinicAppEdit(model = model, saveState = saveState, formState = formState, title = title, initial = initial, onSave = onSave)
    }
}

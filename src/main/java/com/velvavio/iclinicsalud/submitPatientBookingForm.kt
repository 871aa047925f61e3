/*
 * Validates the booking form, saves it through the supplied callback, marks the feature saved and
 * closes the dialog.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

private suspend fun submitPatientBookingForm(
    save: suspend (String, String, String, Boolean, String) -> Unit,
    f: FeatureState,
    onDismiss: () -> Unit,
    nameState: MutableState<String>,
    phoneState: MutableState<String>,
    otherState: MutableState<Boolean>,
    relationshipState: MutableState<String>,
    timeState: MutableState<String>
) {
    // Name and phone are always required, and relationship only when otherState is true; failing
    // input throws IllegalArgumentException before save runs.
    require(nameState.value.isNotBlank() && phoneState.value.isNotBlank() && (!otherState.value || relationshipState.value.isNotBlank())) {
        "Completa los datos de la solicitud"
    }
    save(nameState.value, phoneState.value, timeState.value, otherState.value, relationshipState.value)
    f.saved()
    onDismiss()
}

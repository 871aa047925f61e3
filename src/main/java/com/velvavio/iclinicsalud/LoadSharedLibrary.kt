/*
 * Loads the shared study documents into sharedLibrary and sets a notice message when the list is
 * empty.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun loadSharedLibrary(feature: FeatureState, model: ClinicModel, state: UiState, sharedLibrary: MutableState<List<Map<String, Any?>>>) { val response = call(model, state, "sharedLibrary"); sharedLibrary.value = rows(response, "documents"); if (sharedLibrary.value.isEmpty()) feature.message = "No hay estudios compartidos." }

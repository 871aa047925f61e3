/*
 * Reloads the private library from one "library" call. It takes the documents and the numeric
 * limit, clears any selection, and sets a hint only when no documents come back.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun loadLibrary(feature: FeatureState, model: ClinicModel, state: UiState, library: MutableState<List<Map<String, Any?>>>, libraryLimit: MutableIntState, selectedDocuments: MutableState<Set<String>>) { val response = call(model, state, "library"); library.value = rows(response, "documents"); libraryLimit.intValue = number(response, "limit").toInt(); selectedDocuments.value = emptySet(); if (library.value.isEmpty()) feature.message = "Sube un estudio para comenzar tu biblioteca privada." }

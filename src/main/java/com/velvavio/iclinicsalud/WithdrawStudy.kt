/*
 * Withdraws a shared study by its id, then fetches sharedLibrary again so the list matches the
 * withdrawal. The message notes that imported private copies are kept.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun withdrawStudy(document: Map<String, Any?>, feature: FeatureState, model: ClinicModel, state: UiState, sharedLibrary: MutableState<List<Map<String, Any?>>>) { call(model, state, "withdrawStudy", mapOf("sharedId" to text(document, "id"))); sharedLibrary.value = rows(call(model, state, "sharedLibrary"), "documents"); feature.message = "Retirado. Las copias privadas ya incorporadas se conservan." }

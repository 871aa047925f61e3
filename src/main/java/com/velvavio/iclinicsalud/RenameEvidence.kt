/*
 * Renames the open search through the model, then applies the new title to the current result and
 * its history entry.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun renameEvidence(
    current: MutableState<Map<String, Any?>>,
    title: MutableState<String>,
    model: ClinicModel,
    uiState: UiState,
    history: MutableState<List<Map<String, Any?>>>,
) { call(model,uiState,"rename",mapOf("searchId" to text(current.value,"id"),"title" to title.value))
    current.value=current.value+mapOf("title" to title.value)
    // Rows are matched by id; each row with the current id gets the new title and the others are
    // kept as they are.
    history.value=history.value.map { if (text(it,"id")==text(current.value,"id")) it+mapOf("title" to title.value) else it } }

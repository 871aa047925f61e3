/*
 * Asks the model to retry one job, reloads the job list and then tells the user the retry may take
 * minutes to start.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun evidenceScreenRetryJob(
    job: Map<String, Any?>,
    feature: FeatureState,
    model: ClinicModel,
    uiState: UiState,
    jobs: MutableState<List<Map<String, Any?>>>,
) {
    evidenceScreenCall(model, uiState, "jobRetry", mapOf("jobId" to text(job, "id")))
    // The list is fetched again after the retry call, in the same order as cancelling.
    jobs.value = rows(evidenceScreenCall(model, uiState, "jobsList"), "jobs")
    feature.message = "Reintento guardado. Puede tardar unos minutos en comenzar."
}

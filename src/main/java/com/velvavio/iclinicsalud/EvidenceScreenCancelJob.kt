/*
 * Asks the model to cancel one job by its id and then reloads the job list from jobsList.
 */
package com.velvavio.iclinicsalud

import androidx.compose.runtime.MutableState

internal suspend fun evidenceScreenCancelJob(
    job: Map<String, Any?>,
    model: ClinicModel,
    uiState: UiState,
    jobs: MutableState<List<Map<String, Any?>>>,
) {
    evidenceScreenCall(model, uiState, "jobCancel", mapOf("jobId" to text(job, "id")))
    // The list is fetched again, not edited locally.
    jobs.value = rows(evidenceScreenCall(model, uiState, "jobsList"), "jobs")
}

/*
 * Tracks a single process-wide evidence PDF upload. start records the request in pending,
 * publishes a busy state and starts EvidenceUploadService as a foreground service. pending and job
 * are internal, so other code in the module can read the request and set the running job. cancel
 * and clear both cancel that job and drop pending. cancel keeps owner and workspace in the state,
 * while clear resets the whole state.
 */
package com.velvavio.iclinicsalud

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object EvidenceUploads {
    private val mutable = MutableStateFlow(EvidenceUploadState())
    val state: StateFlow<EvidenceUploadState> = mutable.asStateFlow()
    data class Request(
        val repo: Repository,
        val owner: String,
        val workspace: String,
        val uri: Uri,
        val query: String
    )
    internal var pending: Request? = null
    internal var job: Job? = null

    internal fun update(value: EvidenceUploadState) { mutable.value = value }
    fun start(repo: Repository, workspace: String, uri: Uri, query: String) {
        // A second start is ignored while the state is busy or while a job exists and has not
        // completed; a null job does not block.
        if (mutable.value.busy || job?.isCompleted == false) return
        // The owner is read from the repository once, here, and stored in both the request and the
        // state.
        val owner = repo.currentUid
        pending = Request(repo, owner, workspace, uri, query)
        update(
            EvidenceUploadState(
                owner = owner,
                workspace = workspace,
                busy = true,
                message = "Preparando PDF…"
            )
        )
        try {
            IClinicApplication.instance.startForegroundService(
                Intent(IClinicApplication.instance, EvidenceUploadService::class.java)
            )
        } catch (e: Exception) {
            // If the service cannot be started, the request is dropped and busy is cleared, so the
            // user can call start again.
            pending = null
            update(
                mutable.value.copy(
                    busy = false,
                    message = "No se pudo iniciar la subida. Mantén la app visible y vuelve a seleccionar el PDF."
                )
            )
        }
    }

    fun cancel() {
        job?.cancel()
        pending = null
        // Owner and workspace are kept. Only the message, the upload result and the audio
        // change.
        update(
            mutable.value.copy(
                message = "Subida cancelada. Si el análisis ya comenzó, consulta Mi historial.",
                upload = emptyMap(),
                audio = emptyMap()
            )
        )
    }

    fun clear() {
        pending = null
        job?.cancel()
        update(EvidenceUploadState())
    }
}

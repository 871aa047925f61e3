/*
 * A foreground service takes one pending request from EvidenceUploads, reads the chosen PDF and
 * sends it in base64 chunks through repo.call with the clinicalEvidence name. It then asks the
 * server to analyse it, either as a background job or inline followed by audio generation.
 * Messages go to EvidenceUploads state and to one ongoing notification, but only while the
 * signed-in user still matches the request owner. Every backend call checks cancellation and
 * ownership before and after it runs. The finally block releases the upload session, clears busy
 * and stops the service.
 */
package com.velvavio.iclinicsalud

import com.google.firebase.functions.FirebaseFunctionsException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.provider.OpenableColumns
import android.util.Base64
import com.google.firebase.auth.FirebaseAuth
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

// Runs block up to four times, waiting one more second before each retry of a retriable failure.
internal suspend fun <T> retryChunk(
    retriable: (Exception) -> Boolean = { exception ->
        exception is FirebaseFunctionsException &&
                exception.code in setOf(
            FirebaseFunctionsException.Code.UNAVAILABLE,
            FirebaseFunctionsException.Code.DEADLINE_EXCEEDED
        )
    },
    block: suspend () -> T
): T {
    repeat(4) { attempt ->
        try {
            return block()
        } catch (exception: CancellationException) {
            // Cancellation is rethrown ahead of the general catch, so a cancelled coroutine is
            // never retried.
            throw exception
        } catch (exception: Exception) {
            // With attempts 0 to 3, the waits are 1 s, 2 s and 3 s, so there are 6 s of delay
            // before the last try, whose failure always propagates.
            if (attempt == 3 || !retriable(exception)) throw exception
            delay(1_000L * (attempt + 1))
        }
    }
    // repeat either returns or throws on its last attempt, so this line only satisfies the return
    // type.
    error("Unreachable")
}

/**
 * This is 50 MiB; readPdf reads one byte past it so that an oversized file can be detected.
 */
private const val MAX_PDF_BYTES = 50 * 1024 * 1024

class EvidenceUploadService : Service() {
    /**
     * The SupervisorJob scope runs on the main thread and is cancelled in onDestroy, which also
     * cancels a running upload.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * It is set only outside demo mode and is removed in execute's finally.
     */
    private var listener: FirebaseAuth.AuthStateListener? = null
    /**
     * The same id is used for startForeground and every progress notify, so each update replaces
     * the one notification.
     */
    private val notificationId = 7402

    override fun onCreate() {
        super.onCreate()
        // The channel id must match the one used in notification().
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("evidence-upload", "Subida de estudios", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service enters the foreground before the request check, so even an empty start shows
        // the notification briefly and removes it at once.
        startForeground(notificationId, notification("Preparando transferencia…"))
        val request = EvidenceUploads.pending
        if (request == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // The pending request is consumed so it is launched only once, and the job is kept in
        // EvidenceUploads.job.
        EvidenceUploads.pending = null
        EvidenceUploads.job = scope.launch { execute(request) }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * On the foreground-service timeout callback, the upload is cancelled through EvidenceUploads
     * and the service leaves the foreground.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        EvidenceUploads.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        scope.cancel()
        // Only a state that is still busy is rewritten, so a final message already written by
        // execute is kept.
        if (EvidenceUploads.state.value.busy) {
            EvidenceUploads.update(
                EvidenceUploads.state.value.copy(
                    busy = false,
                    message = "La transferencia se ha interrumpido. Consulta Mi historial antes de reintentarlo.",
                )
            )
        }
        super.onDestroy()
    }

    private suspend fun execute(r: EvidenceUploads.Request) {
        // This stays blank until beginStudyUpload answers, and finally releases a server session
        // only when it is non-blank.
        var uploadId = ""
        try {
            if (r.repo.demoStore == null) {
                // If the auth user changes away from the owner, the listener clears
                // EvidenceUploads; no listener is set in demo mode.
                listener = FirebaseAuth.AuthStateListener { auth ->
                    if (auth.currentUser?.uid != r.owner) EvidenceUploads.clear()
                }.also(r.repo.auth::addAuthStateListener)
            }
            // The 25-minute limit covers reading, upload and analysis, and is caught below as
            // TimeoutCancellationException.
            withTimeout(25 * 60_000L) {
                val (title, bytes) = withContext(Dispatchers.IO) { readPdf(r) }
                val begin = call(r, "beginStudyUpload", mapOf("size" to bytes.size, "scientificOnly" to true))
                uploadId = begin.text("uploadId")
                val chunkSize = 512 * 1024
                // For example, 1,300,000 bytes with 524,288-byte chunks gives offsets 0, 524288
                // and 1048576, so indices 0 to 2, and the last chunk holds 251,424 bytes.
                for (offset in bytes.indices step chunkSize) {
                    val end = minOf(offset + chunkSize, bytes.size)
                    retryChunk {
                        call(
                            r,
                            "studyUploadChunk", mapOf(
                                "uploadId" to uploadId,
                                "index" to offset / chunkSize,
                                "content" to Base64.encodeToString(bytes.copyOfRange(offset, end), Base64.NO_WRAP),
                            ),
                        )
                    }
                    // The value is computed as a Long because 50 MiB times 100 exceeds Int; for
                    // example, end 524288 of 1,300,000 shows 40 %.
                    progress(r, "Subiendo estudio… ${end.toLong() * 100 / bytes.size} %")
                }
                // Only a backgroundUploads value of exactly true hands the analysis to a server
                // job.
                val capabilities = call(r, "status")
                if (capabilities["backgroundUploads"] == true) {
                    val job = call(
                        r,
                        "jobCreate", mapOf(
                            "operation" to "uploadStudy",
                            "requestId" to newId(),
                            "input" to mapOf(
                                "uploadId" to uploadId,
                                "title" to title.take(160),
                                "query" to r.query,
                                "scientificOnly" to true,
                            ),
                        ),
                    )
                    EvidenceUploads.update(EvidenceUploads.state.value.copy(upload = job))
                    progress(r, "PDF recibido. El servidor continúa el análisis. Puedes recuperarlo en Mis trabajos científicos.")
                    // This leaves only the timeout block; finally still runs.
                    return@withTimeout
                }
                progress(r, "PDF recibido. Extrayendo y analizando el texto…")
                val response = call(
                    r,
                    "uploadStudy", mapOf(
                        "uploadId" to uploadId,
                        "title" to title.take(160),
                        "query" to r.query,
                        "scientificOnly" to true,
                        "requestId" to newId(),
                    ),
                )
                EvidenceUploads.update(EvidenceUploads.state.value.copy(upload = response))
                // No claims in the summary means no audio is requested, and the message then
                // depends on ocrReviewRequired.
                val result = response.obj("search")
                if (result.obj("summary").rows("claims").isEmpty()) {
                    progress(
                        r,
                        if (result["ocrReviewRequired"] == true) {
                            "Revisa el texto OCR en Estudios y confirma la lectura para analizarlo."
                        } else {
                            "Estudio recibido. Revisa el resultado y sus avisos."
                        },
                    )
                } else {
                    progress(r, "Resumen preparado. Generando audio…")
                    // An audio failure does not fail the upload; only cancellation propagates.
                    try {
                        val audio = call(r, "audio", mapOf("searchId" to result.text("id")))
                        EvidenceUploads.update(EvidenceUploads.state.value.copy(audio = audio))
                        progress(r, "Resumen y audio preparados.")
                    } catch (error: CancellationException) {
                        throw error
                    } catch (_: Exception) {
                        progress(r, "Resumen preparado. Puedes volver a generar el audio desde el informe.")
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            progress(r, "Se agotó el tiempo de subida. Consulta Mi historial antes de volver a intentarlo.")
        } catch (error: CancellationException) {
            // Other cancellations, including Session changed from call, propagate after finally.
            throw error
        } catch (error: Exception) {
            // IllegalArgumentException comes from readPdf, which throws it for a missing stream or
            // a failed size or header check.
            progress(
                r,
                if (error is IllegalArgumentException) {
                    "Selecciona un PDF válido de hasta 50 MB."
                } else {
                    "No se pudo completar la subida o el análisis. Comprueba la conexión y consulta Mi historial antes de volver a seleccionar el PDF."
                },
            )
        } finally {
            // A null listener, as in demo mode, skips the removal.
            listener?.let(r.repo.auth::removeAuthStateListener)
            listener = null
            // Release the server-side upload session, even if this coroutine was cancelled.
            if (uploadId.isNotBlank() && owns(r)) {
                // NonCancellable lets the release call suspend during cancellation, and the 5 s
                // cap plus the swallowed exceptions keep cleanup from hanging or throwing.
                withContext(NonCancellable) {
                    withTimeoutOrNull(5_000) {
                        try {
                            r.repo.call("clinicalEvidence", mapOf("action" to "cancelStudyUpload", "workspace" to r.workspace, "uploadId" to uploadId))
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            // Busy is cleared only when the same user is signed in and the state still belongs to
            // that owner.
            if (owns(r) && EvidenceUploads.state.value.owner == r.owner) {
                EvidenceUploads.update(EvidenceUploads.state.value.copy(busy = false))
            }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The title falls back to Estudio PDF when no row is found. Reading MAX_PDF_BYTES + 1 bytes
     * makes an oversized file fail the require, as does a file under 5 bytes or one without the
     * %PDF- header.
     */
    private fun readPdf(r: EvidenceUploads.Request): Pair<String, ByteArray> {
        val title = contentResolver.query(r.uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            ?: "Estudio PDF"
        val bytes = contentResolver.openInputStream(r.uri)?.use { it.readNBytes(MAX_PDF_BYTES + 1) }
            ?: throw IllegalArgumentException()
        require(bytes.size in 5..MAX_PDF_BYTES && bytes.copyOfRange(0, 5).contentEquals("%PDF-".toByteArray()))
        return title to bytes
    }

    /**
     * Any exception from currentUid counts as not owning the request.
     */
    private fun owns(request: EvidenceUploads.Request) = runCatching { request.repo.currentUid == request.owner }.getOrDefault(false)

    private fun progress(request: EvidenceUploads.Request, message: String) {
        if (owns(request)) {
            // A message is dropped if the state now belongs to another owner.
            if (EvidenceUploads.state.value.owner != request.owner) return
            EvidenceUploads.update(EvidenceUploads.state.value.copy(message = message))
            getSystemService(NotificationManager::class.java)!!.notify(notificationId, notification(message))
        }
    }

    /**
     * A result arriving after the user changed is discarded by throwing CancellationException,
     * which execute rethrows instead of reporting. The action and workspace keys override the same
     * keys in the payload, because the right-hand map wins in plus.
     */
    private suspend fun call(request: EvidenceUploads.Request, action: String, payload: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        coroutineContext.ensureActive()
        if (!owns(request)) throw CancellationException("Session changed")
        return request.repo.call("clinicalEvidence", payload + mapOf("action" to action, "workspace" to request.workspace))
            .also {
                coroutineContext.ensureActive()
                if (!owns(request)) throw CancellationException("Session changed")
            }
    }

    private fun notification(message: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and tapping the
        // notification opens MainActivity.
        val intent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // VISIBILITY_PRIVATE hides the message text on a secure lock screen.
        return Notification.Builder(this, "evidence-upload")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("iClinicSalud · Subida de estudio")
            .setContentText(message)
            .setContentIntent(intent)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build()
    }
}

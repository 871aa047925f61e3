package com.velvavio.iclinicsalud

import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

const val UPDATE_HOST = "descargas.consultorio.example"
const val LEGACY_UPDATE_HOST = "consultorio-descargas.example"
val UPDATE_HOSTS = listOf(UPDATE_HOST, LEGACY_UPDATE_HOST)

/**
 * Any failed check gives false, and a url that URI cannot parse throws inside runCatching, which
 * also yields false. Example: code 57 must be served on port 443 at path
 * /releases/consultorio-57.apk, with no user info, query or fragment.
 */
fun validRelease(r: AndroidRelease) = runCatching {
    val url = URI(r.url)
    r.code > 0 && r.minimumCode in 0..r.code &&
        r.name.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-native)?")) &&
        r.notes.length <= 2000 && r.minSdk >= 26 &&
        url.scheme == "https" && url.host in UPDATE_HOSTS &&
        url.port == -1 && url.userInfo == null && url.query == null &&
        url.fragment == null && url.rawPath == "/releases/consultorio-${r.code}.apk"
}.getOrDefault(false)

/**
 * An invalid release never forces an update. With minimumCode 57 and 56 installed, the update is
 * forced.
 */
fun requiresAgendaUpdate(r: AndroidRelease, installed: Int): Boolean =
    validRelease(r) && installed < r.minimumCode

/**
 * Only newer releases are offered. A forced one skips the SDK and snooze checks. Otherwise a
 * snooze hides only the snoozed code, and only while now is before until.
 */
fun shouldOfferRelease(
    r: AndroidRelease,
    installed: Int,
    sdk: Int,
    snoozed: Int,
    until: Long,
    now: Long,
): Boolean = validRelease(r) && r.code > installed &&
    (requiresAgendaUpdate(r, installed) ||
        r.minSdk <= sdk && (snoozed != r.code || now >= until))

// Tries each update host in order until one returns a valid release.
suspend fun fetchReleaseWithFallback(
    fetch: suspend (String) -> AndroidRelease,
): AndroidRelease = UPDATE_HOSTS.firstNotNullOfOrNull { host ->
    currentCoroutineContext().ensureActive()
    try {
        // An invalid release fails require, which is caught below, so the next host is tried.
        fetch(host).also { require(validRelease(it)) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
} ?: error("No se pudo leer el manifiesto")

@Composable
fun UpdateLifecycle(updates: AppUpdates) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, updates) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) updates.check()
        }
        lifecycle.addObserver(observer)
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) updates.check()
        // Removing the observer keeps an old lifecycle or updates instance from calling check
        // after either changes.
        onDispose { lifecycle.removeObserver(observer) }
    }
}

@Composable
fun UpdateNotice(updates: AppUpdates) {
    val state by updates.ui.collectAsState()
    val ctx = LocalContext.current
    // Nothing is drawn while no release is pending.
    val r = state.release ?: return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            // 56 is the installed version code
            Text(
                if (requiresAgendaUpdate(r, 56))
                    "Actualiza para seguir usando la agenda"
                else "Nueva versión ${r.name.removeSuffix("-native")} disponible",
                style = MaterialTheme.typography.titleSmall,
            )
            if (r.minSdk > Build.VERSION.SDK_INT) {
                Text(
                    "La nueva versión requiere una versión más reciente de Android.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(r.notes, maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
            Text("Guarda lo que estés editando antes de instalar.",
                style = MaterialTheme.typography.bodySmall)
            Row {
                TextButton({
                    try {
                        // If no activity can open the url, the error goes to downloadFailed
                        // instead of crashing.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url)))
                    } catch (_: Exception) {
                        updates.downloadFailed()
                    }
                }) { installButtonLabel() }
                // Forced updates cannot be postponed.
                if (!requiresAgendaUpdate(r, 56)) {
                    TextButton({ updates.later() }) { laterButtonLabel() }
                }
            }
        }
    }
}

@Composable
fun UpdateCheckButton(updates: AppUpdates) {
    val state by updates.ui.collectAsState()
    TextButton({ updates.check(true) }, enabled = !state.checking) {
        Text(if (state.checking) "Buscando actualizaciones…" else "Buscar actualizaciones")
    }
    if (state.message.isNotBlank()) {
        Text(state.message, style = MaterialTheme.typography.bodySmall)
    }
}

/*
 * Fetches a JSON release manifest over HTTPS and decides whether to show an update notice in
 * Compose. check() runs on viewModelScope and fetches on the IO dispatcher through
 * fetchReleaseWithFallback, which tries UPDATE_HOSTS in order. The parsed release then passes
 * through validRelease and shouldOfferRelease, and the result is published in the ui StateFlow.
 * UpdateNotice and UpdateCheckButton read that flow, and UpdateLifecycle starts check() on resume.
 * later() stores a snooze in SharedPreferences under "snoozed" and "until", and the next automatic
 * check reads it back.
 */
package com.velvavio.iclinicsalud

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.URL
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import android.content.Intent
import android.net.Uri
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
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Checks for and presents app release updates. */
class AppUpdates(app: Application) : AndroidViewModel(app) {
    /**
     * Holds the snoozed release code and the wall-clock time the snooze ends; later() writes them
     * and automatic checks read them.
     */
    private val prefs = app.getSharedPreferences("app_updates", Application.MODE_PRIVATE)
    private val state = MutableStateFlow(UpdateState())
    val ui: StateFlow<UpdateState> = state.asStateFlow()
    /**
     * Elapsed-realtime of the last started check; 0 means none yet, which lets the first automatic
     * check through.
     */
    private var lastCheck = 0L

    fun check(manual: Boolean = false) {
        val now = android.os.SystemClock.elapsedRealtime()
        // Returns early while a check runs, and for automatic calls within 15 minutes (900,000 ms)
        // of the last start; manual calls skip only the time limit. lastCheck is set before
        // fetching, so a failed automatic check also waits the full interval.
        if (state.value.checking || (!manual && lastCheck != 0L && now - lastCheck < 15 * 60_000L)) return
        lastCheck = now
        state.value = state.value.copy(checking = true, message = "")
        viewModelScope.launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    fetchReleaseWithFallback { host ->
                        val c = URL("https://$host/android-release.json")
                            .openConnection() as HttpsURLConnection
                        try {
                            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check
                            // and the next host is tried.
                            c.connectTimeout = 8_000; c.readTimeout = 8_000; c.instanceFollowRedirects = false; c.useCaches = false
                            check(c.responseCode == HttpsURLConnection.HTTP_OK) { "Check failed." }
                            // Reads one byte past the limit so oversized bodies can be rejected.
                            val body = c.inputStream.use { input ->
                                val buffer = ByteArray(16_385)
                                // Loops because read may return fewer bytes than asked; it stops
                                // at end of stream or once 16,385 bytes are held.
                                var offset = 0
                                while (offset < buffer.size) {
                                    val read = input.read(buffer, offset, buffer.size - offset)
                                    if (read < 0) break
                                    offset += read
                                }
                                buffer.copyOf(offset)
                            }
                            // A body of exactly 16,384 bytes passes; any longer body fills the
                            // extra byte and is rejected.
                            check(body.size <= 16_384) { "Check failed." }
                            val json = JSONObject(String(body, Charsets.UTF_8))
                            // A missing or mistyped required key makes JSONObject throw, which
                            // counts as a failed host; only minimumCode defaults to 0.
                            AndroidRelease(
                                json.getInt("versionCode"),
                                json.getString("versionName"),
                                json.getString("apkUrl"),
                                json.getString("notes"),
                                json.getInt("minSdk"),
                                if (json.has("minimumCode")) json.getInt("minimumCode") else 0,
                            ).also { check(validRelease(it)) { "Check failed." } }
                        } finally {
                            // Runs on success and after any thrown check, so each attempt releases
                            // its connection.
                            c.disconnect()
                        }
                    }
                }
                // available ignores minSdk and snooze; it only chooses the manual message below.
                val available = release.code > BuildConfig.VERSION_CODE
                // Manual checks pass snoozed as 0, which never equals a valid code because codes
                // must be above 0, so a snooze never hides a release from a manual check.
                val offer = shouldOfferRelease(
                    release,
                    BuildConfig.VERSION_CODE,
                    Build.VERSION.SDK_INT,
                    if (manual) 0 else prefs.getInt("snoozed", 0),
                    prefs.getLong("until", 0L),
                    System.currentTimeMillis(),
                )
                // Replaces the whole state, so the previous message is dropped. Example: a manual
                // check with installed 56, release 57 and minSdk 34 on SDK 30 gives no notice
                // unless the release is mandatory, plus the requires-newer-Android message.
                state.value = UpdateState(
                    if (offer) release else null,
                    message = if (!manual) {
                        ""
                    } else if (available && release.minSdk > Build.VERSION.SDK_INT) {
                        "La nueva versión requiere una versión más reciente de Android."
                    } else if (!available) {
                        "Ya tienes la última versión disponible."
                    } else {
                        ""
                    },
                )
            } catch (error: CancellationException) {
                // Rethrown before the generic catch so cancelling viewModelScope ends the
                // coroutine instead of showing a failure.
                throw error
            } catch (error: Exception) {
                // Keeps any release already in the state; only automatic failures stay silent.
                state.value = state.value.copy(
                    checking = false,
                    message = if (manual) "No se pudo comprobar la actualización. Revisa la conexión y vuelve a intentarlo." else "",
                )
            }
        }
    }

    /**
     * Snoozes the shown release for 24 hours (86,400,000 ms) of wall-clock time and hides the
     * notice; with no release it only resets the state.
     */
    fun later() {
        val release = state.value.release
        // A mandatory release can't be snoozed.
        if (release != null && requiresAgendaUpdate(release, BuildConfig.VERSION_CODE)) return
        release?.let {
            prefs.edit().putInt("snoozed", it.code)
                .putLong("until", System.currentTimeMillis() + 24 * 60 * 60_000L).apply()
        }
        state.value = UpdateState()
    }

    fun downloadFailed() { state.value = state.value.copy(message = "No se pudo abrir el navegador. Puedes descargar la app desde descargas.example.") }
}

const val UPDATE_HOST = "descargas.consultorio.example"
const val LEGACY_UPDATE_HOST = "consultorio-descargas.example"
/**
 * Order matters: the first host is tried first, and these are also the only hosts validRelease
 * accepts in apk URLs.
 */
val UPDATE_HOSTS = listOf(UPDATE_HOST, LEGACY_UPDATE_HOST)

/**
 * Any failed check gives false, and a url that URI cannot parse throws inside runCatching, which
 * also yields false. Example: code 57 must use https with no port written, at path
 * /releases/consultorio-57.apk, with no user info, query or fragment.
 */
fun validRelease(r: AndroidRelease) = runCatching {
    // The host test is an exact string comparison and rawPath keeps percent-escapes, so
    // differently cased hosts or encoded paths do not match. Names such as 2.4.1 and 2.4.1-native
    // pass the pattern.
    val url = URI(r.url)
    r.code > 0 && r.minimumCode in 0..r.code &&
        r.name.matches(Regex("[0-9]+\\.[0-9]+\\.[0-9]+(?:-native)?")) &&
        r.notes.length <= 2000 && r.minSdk >= 26 &&
        url.scheme == "https" && url.host in UPDATE_HOSTS &&
        url.port == -1 && url.userInfo == null && url.query == null &&
        url.fragment == null && url.rawPath == "/releases/consultorio-${r.code}.apk"
}.getOrDefault(false)

/**
 * A release is mandatory only when it is valid and the installed code is below minimumCode; the
 * default minimumCode 0 never forces an installed code of 0 or more.
 */
fun requiresAgendaUpdate(r: AndroidRelease, installed: Int): Boolean =
    validRelease(r) && installed < r.minimumCode

/**
 * Example with installed 56: release 57 with minimumCode 0, snoozed 57 and until in the future
 * gives false until now reaches until, while release 58 is offered because the snooze names
 * another code. A mandatory release is offered regardless of minSdk or snooze.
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
    // Any failure, including an invalid release, yields null so the next host is tried; if every
    // host fails, error throws and check() reports it.
    try {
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
    // Keyed on lifecycle and updates, so the observer is re-registered if either changes and is
    // removed on dispose.
    DisposableEffect(lifecycle, updates) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) updates.check()
        }
        lifecycle.addObserver(observer)
        // Covers an owner that is already resumed; if a replayed ON_RESUME also fires, the
        // checking flag or the 15-minute limit in check() makes the second call return early.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) updates.check()
        onDispose { lifecycle.removeObserver(observer) }
    }
}

@Composable
fun UpdateNotice(updates: AppUpdates) {
    val state by updates.ui.collectAsState()
    val ctx = LocalContext.current
    // Nothing is drawn when no release is offered.
    val r = state.release ?: return
    Surface(color = MaterialTheme.colorScheme.secondaryContainer) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            // removeSuffix turns 2.4.1-native into 2.4.1 for display.
            Text(
                if (requiresAgendaUpdate(r, BuildConfig.VERSION_CODE))
                    "Actualiza para seguir usando la agenda"
                else "Nueva versión ${r.name.removeSuffix("-native")} disponible",
                style = MaterialTheme.typography.titleSmall,
            )
            // shouldOfferRelease lets minSdk exceed the device SDK only for a mandatory release,
            // so this line appears only then.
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
                        // Opens the validated apk URL in any app that handles ACTION_VIEW; if that
                        // throws, downloadFailed sets a message and the notice stays.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url)))
                    } catch (_: Exception) {
                        updates.downloadFailed()
                    }
                }) { installButtonLabel() }
                // Mandatory releases get no snooze button, matching the early return in later().
                if (!requiresAgendaUpdate(r, BuildConfig.VERSION_CODE)) {
                    TextButton({ updates.later() }) { laterButtonLabel() }
                }
            }
        }
    }
}

@Composable
fun UpdateCheckButton(updates: AppUpdates) {
    val state by updates.ui.collectAsState()
    // Disabled while checking, mirroring the guard at the start of check().
    TextButton({ updates.check(true) }, enabled = !state.checking) {
        Text(if (state.checking) "Buscando actualizaciones…" else "Buscar actualizaciones")
    }
    // Only manual checks and downloadFailed set a non-blank message.
    if (state.message.isNotBlank()) {
        Text(state.message, style = MaterialTheme.typography.bodySmall)
    }
}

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

/** Checks for and presents app release updates. */
class AppUpdates(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("app_updates", Application.MODE_PRIVATE)
    private val state = MutableStateFlow(UpdateState())
    val ui: StateFlow<UpdateState> = state.asStateFlow()
    private var lastCheck = 0L

    fun check(manual: Boolean = false) {
        val now = android.os.SystemClock.elapsedRealtime()
        // Runs are skipped while a check is in flight. Automatic checks also wait 15 minutes
        // (900,000 ms of elapsed realtime) after the last one, and manual checks ignore that wait.
        // A lastCheck of 0 means no check has run yet.
        if (state.value.checking || (!manual && lastCheck != 0L && now - lastCheck < 15 * 60_000L)) return
        // The time is recorded before the request, so a failed automatic check also waits out the
        // full interval.
        lastCheck = now
        state.value = state.value.copy(checking = true, message = "")
        viewModelScope.launch {
            try {
                val release = withContext(Dispatchers.IO) {
                    fetchReleaseWithFallback { host ->
                        val c = URL("https://$host/android-release.json")
                            .openConnection() as HttpsURLConnection
                        try {
                            // Redirects are not followed, so a 3xx response fails the status check
                            // below.
                            c.connectTimeout = 8_000; c.readTimeout = 8_000; c.instanceFollowRedirects = false; c.useCaches = false
                            check(c.responseCode == 200) { "Check failed." }
                            // Reads one byte past the limit so oversized bodies can be rejected.
                            val body = c.inputStream.use { input ->
                                val buffer = ByteArray(16_385)
                                var offset = 0
                                // read may return fewer bytes than requested, so the loop
                                // continues until the buffer is full or the stream ends.
                                while (offset < buffer.size) {
                                    val read = input.read(buffer, offset, buffer.size - offset)
                                    if (read < 0) break
                                    offset += read
                                }
                                buffer.copyOf(offset)
                            }
                            // A body that fills all 16,385 bytes is over the limit and rejected,
                            // while 16,384 bytes pass.
                            check(body.size <= 16_384) { "Check failed." }
                            val json = JSONObject(String(body, Charsets.UTF_8))
                            // Any missing required key throws and fails the check. A missing
                            // minimumCode becomes 0, matching the data class default.
                            AndroidRelease(
                                json.getInt("versionCode"),
                                json.getString("versionName"),
                                json.getString("apkUrl"),
                                json.getString("notes"),
                                json.getInt("minSdk"),
                                if (json.has("minimumCode")) json.getInt("minimumCode") else 0,
                            ).also { check(validRelease(it)) { "Check failed." } }
                        } finally {
                            c.disconnect()
                        }
                    }
                }
                val available = release.code > 56
                // Manual checks pass 0 as the snoozed code, so a snooze cannot hide a release from
                // them.
                val offer = shouldOfferRelease(
                    release,
                    56,
                    Build.VERSION.SDK_INT,
                    if (manual) 0 else prefs.getInt("snoozed", 0),
                    prefs.getLong("until", 0L),
                    System.currentTimeMillis(),
                )
                // A fresh state resets checking to false. Automatic checks leave the message
                // empty.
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
                // Rethrown so cancellation of the scope is not reported as a failed check.
                throw error
            } catch (error: Exception) {
                // The copy keeps any release already on offer.
                state.value = state.value.copy(
                    checking = false,
                    message = if (manual) "No se pudo comprobar la actualización. Revisa la conexión y vuelve a intentarlo." else "",
                )
            }
        }
    }

    fun later() {
        val release = state.value.release
        // A mandatory release can't be snoozed.
        if (release != null && requiresAgendaUpdate(release, 56)) return
        release?.let {
            // The snooze is tied to this release code and lasts 24 hours (86,400,000 ms).
            prefs.edit().putInt("snoozed", it.code)
                .putLong("until", System.currentTimeMillis() + 24 * 60 * 60_000L).apply()
        }
        state.value = UpdateState()
    }

    fun downloadFailed() { state.value = state.value.copy(message = "No se pudo abrir el navegador. Puedes descargar la app desde descargas.example.") }
}

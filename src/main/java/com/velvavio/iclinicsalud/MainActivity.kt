/*
 * Hosts the Compose UI under a light teal theme and passes notification extras from launching
 * intents into Compose state read by ClinicApp. Extras are read in onCreate and again in
 * onNewIntent, preferring the notice-prefixed keys over the plain type and event keys.
 * noticeSequence increments on each new intent, so state changes even when the extras repeat.
 * onUserInteraction and onResume share lastInteraction to sign the Firebase user out after fifteen
 * idle minutes.
 */
package com.velvavio.iclinicsalud

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.core.view.WindowCompat
import com.google.firebase.auth.FirebaseAuth

class MainActivity : ComponentActivity() {
    /**
     * Monotonic timestamp of the last user input; elapsedRealtime keeps counting during deep sleep
     * and ignores wall-clock changes.
     */
    private var lastInteraction = SystemClock.elapsedRealtime()
    var noticeShare by mutableStateOf("")
    var noticeType by mutableStateOf("")
    /**
     * Gives each delivered intent a distinct value even when its extras equal the previous ones.
     */
    var noticeSequence by mutableIntStateOf(0)
    var noticeEvent by mutableStateOf("")

    override fun onUserInteraction() {
        super.onUserInteraction()
        lastInteraction = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        // Sign out after 15 minutes without user interaction
        if (SystemClock.elapsedRealtime() - lastInteraction >= 15 * 60_000) {
            FirebaseAuth.getInstance().signOut()
        }
        // Restarts the idle window from this resume instead of from the older interaction.
        lastInteraction = SystemClock.elapsedRealtime()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NativeNotices.ensureChannel(this)
        noticeShare = intent.getStringExtra("noticeShare").orEmpty()
        // If noticeType is absent, this falls back to the type extra, then to an empty string.
        noticeType = intent.getStringExtra("noticeType") ?: intent.getStringExtra("type").orEmpty()
        noticeEvent = intent.getStringExtra("noticeEvent") ?: intent.getStringExtra("event").orEmpty()
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }
        setContent {
            MaterialTheme(colorScheme = lightColorScheme(primary = teal, secondary = green, secondaryContainer = Color(0xFFE7F1F3), background = mist, surface = Color.White, onSurface = ink, surfaceVariant = Color(0xFFEAF2F5), surfaceTint = teal, surfaceContainer = Color.White, surfaceContainerHigh = Color.White)) {
                ClinicApp(
                    noticeShare = noticeShare,
                    noticeType = noticeType,
                    noticeSequence = noticeSequence,
                    noticeEvent = noticeEvent,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent)
        noticeSequence += 1
        noticeShare = intent.getStringExtra("noticeShare").orEmpty()
        noticeType = intent.getStringExtra("noticeType") ?: intent.getStringExtra("type").orEmpty()
        noticeEvent = intent.getStringExtra("noticeEvent") ?: intent.getStringExtra("event").orEmpty()
    }
}

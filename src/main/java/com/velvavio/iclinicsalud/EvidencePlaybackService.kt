/*
 * Hosts the ExoPlayer that EvidencePlayback's controller drives, exposed through a MediaSession.
 * The player is set up for spoken media with focus handling, pausing when output becomes noisy,
 * and a CPU wake lock. Sessions are handed only to controllers from this package or to trusted
 * ones. Controllers from this package get the default commands, while others lose the commands
 * that replace media items.
 */
package com.velvavio.iclinicsalud

import android.app.PendingIntent
import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class EvidencePlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val player = ExoPlayer.Builder(this).build().apply {
            // The true argument lets the player request and respond to audio focus itself.
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                    .build(),
                true,
            )
            // Pauses playback when audio output becomes noisy, such as when headphones are
            // unplugged.
            setHandleAudioBecomingNoisy(true)
            // Keeps the CPU awake during playback; because the sources are local files, no network
            // lock is needed.
            setWakeMode(C.WAKE_MODE_LOCAL)
        }
        // The session activity opens MainActivity from the media notification or other system
        // controls.
        session = MediaSession.Builder(this, player)
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): MediaSession.ConnectionResult {
                    // Controllers from other packages may not replace the queue
                    val commands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
                        .remove(Player.COMMAND_SET_MEDIA_ITEM)
                        .remove(Player.COMMAND_CHANGE_MEDIA_ITEMS)
                        .build()
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailablePlayerCommands(
                            if (controller.packageName == packageName) MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                            else commands,
                        )
                        .build()
                }
            })
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()
    }

    /**
     * Returning null refuses the connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session.takeIf { controllerInfo.packageName == packageName || controllerInfo.isTrusted }

    override fun onDestroy() {
        // The player is fetched from the session and released before the session itself is
        // released.
        session?.player?.release()
        session?.release()
        session = null
        super.onDestroy()
    }
}

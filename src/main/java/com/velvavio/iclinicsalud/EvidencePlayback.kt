/*
 * Plays a queue of in-memory audio chapters through the app's playback service. Each chapter is
 * written to a temporary cache file, and the files are queued on a MediaController that connects
 * asynchronously. The object also reports playback state to callers. A generation counter ties all
 * async work to the load that started it: clear and beginPreparation increment it, and loadQueue
 * and its callbacks compare their token so that stale work is dropped. Callers either use load or
 * call beginPreparation and then pass the returned token to loadQueue.
 */
package com.velvavio.iclinicsalud

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import java.io.File

object EvidencePlayback {
    private var controller: MediaController? = null
    private var files: List<File> = emptyList()
    private var identity = ""
    var completed: (() -> Unit)? = null
    private var generation = 0
    val count: Int get() = files.size
    /**
     * Chapter number starting at 1; it reports 1 when no controller exists.
     */
    val chapter: Int get() = (controller?.currentMediaItemIndex ?: 0) + 1
    val position: Long get() = controller?.currentPosition ?: 0L
    /**
     * Never below 1, so it stays a valid upper bound for seek even when the duration is unknown.
     */
    val duration: Long get() = (controller?.duration ?: 1L).coerceAtLeast(1)
    val playing: Boolean get() = controller?.isPlaying == true
    var failed = false
        private set

    fun beginPreparation(): Int {
        clear()
        return generation
    }

    fun isCurrent(token: Int) = token == generation

    /**
     * Reuses the current queue when the same key is already connected and has not failed.
     * Otherwise it resets everything and queues one chapter.
     */
    fun load(bytes: ByteArray, key: String, autoPlay: Boolean) {
        if (identity == key && controller != null && !failed) {
            if (autoPlay) play()
            return
        }
        val playbackGeneration = beginPreparation()
        loadQueue(listOf(bytes), key, playbackGeneration, autoPlay)
    }

    fun loadQueue(chapters: List<ByteArray>, key: String, generationToken: Int, autoPlay: Boolean = true): Boolean {
        if (!isCurrent(generationToken)) return false
        // Accepts 1 to 100 non-empty chapters totalling at most 52,428,800 bytes. Because this
        // check runs before the try, a violation throws to the caller and leaves the state
        // unchanged.
        require(chapters.isNotEmpty() && chapters.size <= 100 && chapters.all { it.isNotEmpty() } && chapters.sumOf { it.size.toLong() } <= 50L * 1024L * 1024L) {
            "La cola de audio supera el límite. Escucha los capítulos individualmente."
        }
        identity = key
        val app = IClinicApplication.instance
        try {
            // Deletes leftover temp files from earlier loads that were not cleaned up.
            app.cacheDir.listFiles()?.filter { it.name.startsWith("evidence-playback-") }?.forEach { it.delete() }
            for (bytes in chapters) {
                val file = File.createTempFile("evidence-playback-", ".mp3", app.cacheDir)
                // Tracked before writing so a failed write still gets cleaned up
                files = files + file
                file.writeBytes(bytes)
            }
            val items = files.mapIndexed { index, file -> MediaItem.Builder()
                .setUri(Uri.fromFile(file))
                .setMediaMetadata(MediaMetadata.Builder()
                    .setTitle(if (files.size > 1) "Capítulo ${index + 1} de ${files.size} · voz IA" else "Resumen científico · voz IA")
                    .setArtist("iClinicSalud")
                    .build())
                .build() }
            val token = SessionToken(app, ComponentName(app, EvidencePlaybackService::class.java))
            val future = MediaController.Builder(app, token).buildAsync()
            // Runs on the main thread once the connection attempt finishes. If clear ran in the
            // meantime, the generation has moved on and the new controller is released unused.
            future.addListener({
                try {
                    val connected = future.get()
                    if (generationToken != generation) { connected.release(); return@addListener }
                    controller = connected
                    connected.addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(state: Int) {
                            // Only the load that is still current fires the completion callback.
                            if (state == Player.STATE_ENDED && generationToken == generation) completed?.invoke()
                        }
                        override fun onPlayerError(error: PlaybackException) { failed = true }
                    })
                    connected.setMediaItems(items)
                    connected.prepare()
                    if (autoPlay) connected.play()
                } catch (_: Exception) {
                    if (generationToken == generation) failed = true
                }
            }, ContextCompat.getMainExecutor(app))
        } catch (_: Exception) {
            files.forEach { it.delete() }
            files = emptyList()
            failed = true
        }
        // True means the files were written and a connection was requested. Because connecting
        // finishes later, failed can still become true after this returns.
        return !failed && files.isNotEmpty()
    }

    fun previous() { controller?.seekToPreviousMediaItem() }

    fun next() { controller?.seekToNextMediaItem() }

    /**
     * When the queue has ended, play restarts from position 0 of the first chapter.
     */
    fun play() { controller?.let { if (it.playbackState == Player.STATE_ENDED) it.seekTo(0, 0); it.play() } }
    fun pause() { controller?.pause() }
    /**
     * Clamped to 0..duration. For example, with a duration of 60000, a seek to 90000 goes to 60000
     * and a seek to -500 goes to 0.
     */
    fun seek(position: Long) { controller?.seekTo(position.coerceIn(0, duration)) }

    fun clear() {
        // Incrementing the generation invalidates pending connections and completion callbacks
        // from earlier loads.
        generation += 1
        completed = null
        controller?.let { it.stop(); it.clearMediaItems(); it.release() }
        controller = null
        files.forEach { it.delete() }
        files = emptyList()
        identity = ""
        failed = false
        IClinicApplication.instance.stopService(Intent(IClinicApplication.instance, EvidencePlaybackService::class.java))
    }
}

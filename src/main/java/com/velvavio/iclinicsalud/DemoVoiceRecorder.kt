/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a fixed in-memory buffer, using a
 * background thread, and returns it as a WAV byte array. Call start once, toggle paused as needed,
 * then call finish to get the WAV or cancel to discard the audio. Both paths stop the reader
 * thread, release AudioRecord and zero the buffer. The volatile flags and size are shared between
 * the caller and the reader thread.
 */
package com.velvavio.iclinicsalud

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Captura local de voz para la demo: graba PCM mono de 16 kHz y 16 bits en memoria,
 * hasta maxSeconds, y lo entrega como WAV.
 */
class DemoVoiceRecorder(private val maxSeconds: Int = 120) {
    init {
        // Any other duration throws IllegalArgumentException.
        require(maxSeconds in listOf(10, 30, 120))
    }

    /**
     * 16,000 samples of 2 bytes make 32,000 bytes per second, so 30 seconds reserves 960,000
     * bytes.
     */
    private var pcm = ByteArray(maxSeconds * 32_000)
    @Volatile private var size = 0
    @Volatile var paused = false
    @Volatile private var running = false
    @Volatile private var failed = false
    private var recorder: AudioRecord? = null
    private var worker: Thread? = null

    /**
     * Whole seconds rounded down, so 48,000 bytes reads as 1.
     */
    val seconds: Int get() = size / 32_000

    @SuppressLint("MissingPermission")
    fun start() {
        EvidencePlayback.clear()
        val min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        require(min > 0) { "Este dispositivo no permite abrir el micrófono." }
        val audio = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            kotlin.math.max(min, 4096)
        )
        recorder = audio
        // cancel releases the uninitialized AudioRecord before the error is thrown.
        if (audio.state != AudioRecord.STATE_INITIALIZED) { cancel(); error("Micrófono no disponible.") }
        audio.startRecording(); running = true
        worker = Thread({
            val temp = ByteArray(4096)
            try {
                while (running && size < pcm.size) {
                    val count = audio.read(temp, 0, temp.size)
                    // A negative count is an error code, and the flag makes finish reject the
                    // recording.
                    if (count < 0) { failed = true; return@Thread }
                    if (!paused && count > 0) {
                        // The copy is clamped to the space left, so a full buffer ends the loop.
                        val write = minOf(count, pcm.size - size)
                        temp.copyInto(pcm, size, 0, write); size += write
                    }
                }
            } finally {
                temp.fill(0)
            }
        }).also(Thread::start)
    }

    private fun stop() {
        running = false
        try { recorder?.stop() } catch (_: Exception) {}
        // Waits at most two seconds for the reader to leave its loop.
        worker?.join(2_000)
        recorder?.release(); recorder = null; worker = null
    }

    fun finish(): ByteArray {
        stop()
        // 3,200 bytes is 0.1 seconds of audio.
        if (failed || size < 3_200) { cancel(); error("No se ha capturado suficiente audio. Revisa el micrófono.") }
        // Cabecera WAV de 44 bytes (PCM, mono, 16 kHz, 16 bits) seguida de las muestras
        val data = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN).apply {
            // The RIFF size excludes its first 8 bytes: 44 minus 8 gives 36, plus the data.
            put("RIFF".toByteArray()); putInt(36 + size); put("WAVEfmt ".toByteArray()); putInt(16)
            // Byte rate 32,000 and block align 2 follow from one channel of 2-byte samples.
            putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(size); put(pcm, 0, size)
        }.array()
        pcm.fill(0)
        return data
    }

    fun cancel() {
        stop()
        pcm.fill(0)
        size = 0
    }
}

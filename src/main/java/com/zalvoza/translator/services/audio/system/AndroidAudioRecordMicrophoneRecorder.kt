/*
 * Captures the microphone through one AudioRecord that lives from start to release. The intended
 * order is start, repeated readFrame polls, stop, then release. Before start or after release
 * readFrame returns null, and stop leaves the recorder in place; only release drops it.
 */
package com.zalvoza.translator.services.audio.system

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Mono float capture with AudioRecord, read without blocking in 10 ms blocks (480 samples at
 * 48 kHz). The caller holds the microphone permission.
 */
class AndroidAudioRecordMicrophoneRecorder(
    override val sampleRate: Double = 48_000.0,
    private val frameSamples: Int = 480,
) : LocalMicrophoneRecorder {
    override val channelCount: Int = 1

    private var record: AudioRecord? = null

    @SuppressLint("MissingPermission")
    override fun start() {
        // The rate is truncated to whole hertz: 48000.0 becomes 48000.
        val rate = sampleRate.toInt()
        val minimumBytes = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
        // getMinBufferSize reports an unsupported rate or format as a non-positive value, so
        // capture fails before any recorder is built.
        if (minimumBytes <= 0) {
            throw LocalMicrophoneCaptureError.RecorderUnavailable("AudioRecord 不支持该格式: $minimumBytes")
        }
        // The buffer is the larger of the system minimum and four frames: 480 samples × 4 bytes ×
        // 4 = 7680 bytes by default.
        val created = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT,
            maxOf(minimumBytes, frameSamples * Float.SIZE_BYTES * 4),
        )
        // A recorder that did not initialise is released at once, so no native recorder is left
        // behind when the error is thrown.
        if (created.state != AudioRecord.STATE_INITIALIZED) {
            created.release()
            throw LocalMicrophoneCaptureError.RecorderUnavailable("AudioRecord 初始化失败")
        }
        created.startRecording()
        record = created
    }

    override fun readFrame(): List<FloatArray>? {
        val active = record ?: return null
        val samples = FloatArray(frameSamples)
        // Non-blocking reads return whatever is buffered right now, from 0 up to 480 samples.
        val read = active.read(samples, 0, samples.size, AudioRecord.READ_NON_BLOCKING)
        if (read < 0) throw LocalMicrophoneCaptureError.RecorderUnavailable("AudioRecord 读取失败: $read")
        // Zero samples means nothing is buffered yet and returns null, the same as having no
        // recorder.
        if (read == 0) return null
        // A short read is trimmed, so 200 of 480 samples returns a 200-element copy. The list
        // holds one array because capture is mono.
        return listOf(if (read == samples.size) samples else samples.copyOf(read))
    }

    override fun stop() {
        record?.stop()
    }

    override fun release() {
        record?.release()
        record = null
    }
}

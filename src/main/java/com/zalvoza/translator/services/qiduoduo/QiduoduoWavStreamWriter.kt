/*
 * Streams PCM audio into a WAV file while it is being produced. The constructor writes a 44-byte
 * header with zero sizes, `append` adds samples after it and re-patches both size fields, and
 * `finish` or `cancel` ends writing; after either, `append` fails.
 */
package com.zalvoza.translator.services.qiduoduo

import java.io.File
import java.io.RandomAccessFile

class QiduoduoWavStreamWriter(
    val file: File,
    private val sampleRate: Int = 24_000,
    private val channels: Short = 1,
) {
    private val output: RandomAccessFile
    private var audioBytes = 0L
    private var finished = false

    /**
     * `setLength(0)` truncates any existing file before the header is written. The header declares
     * PCM format 1 at 16 bits per sample.
     */
    init {
        file.parentFile?.mkdirs()
        output = RandomAccessFile(file, "rw")
        output.setLength(0L)
        output.seek(0L)
        output.write("RIFF".toByteArray())
        writeLE(0)
        output.write("WAVEfmt ".toByteArray())
        writeLE(16)
        writeLE(1.toShort())
        writeLE(channels)
        writeLE(sampleRate)
        // Byte rate is rate × channels × 2. At 24,000 Hz mono this gives 48,000 bytes per second
        // and a block alignment of 2.
        writeLE(sampleRate * channels * 2)
        writeLE((channels * 2).toShort())
        writeLE(16.toShort())
        output.write("data".toByteArray())
        writeLE(0)
    }

    @Synchronized
    fun append(pcm: ByteArray) {
        check(!finished) { "WAV writer is already finished" }
        if (pcm.isEmpty()) return
        // Data is written at header plus bytes so far. Sizes are patched after every chunk, so the
        // file is readable even if `finish` never runs.
        output.seek(HEADER_BYTES + audioBytes)
        output.write(pcm)
        audioBytes += pcm.size.toLong()
        writeDeclaredSizes()
    }

    @Synchronized
    fun finish(): File {
        if (finished) return file
        finished = true
        writeDeclaredSizes()
        runCatching { output.close() }
        return file
    }

    @Synchronized
    fun cancel() {
        if (!finished) {
            finished = true
            runCatching { output.close() }
        }
        file.delete()
    }

    val audioByteCount: Long
        get() = audioBytes

    private fun writeDeclaredSizes() {
        output.seek(RIFF_SIZE_OFFSET)
        // The RIFF size counts everything after the first 8 bytes: 36 header bytes plus data. For
        // example, one second at 48,000 bytes gives 48,036.
        output.writeLE(36L + audioBytes)
        output.seek(DATA_SIZE_OFFSET)
        output.writeLE(audioBytes)
    }

    private fun writeLE(value: Int) {
        output.write(value and 0xff)
        output.write((value shr 8) and 0xff)
        output.write((value shr 16) and 0xff)
        output.write((value shr 24) and 0xff)
    }

    private fun RandomAccessFile.writeLE(value: Long) {
        // Only the low 32 bits are written, as the WAV size fields hold.
        val low = value.toInt()
        write(low and 0xff)
        write((low shr 8) and 0xff)
        write((low shr 16) and 0xff)
        write((low shr 24) and 0xff)
    }

    private fun writeLE(value: Short) {
        output.write(value.toInt() and 0xff)
        output.write((value.toInt() shr 8) and 0xff)
    }

    private companion object {
        const val HEADER_BYTES = 44L
        const val RIFF_SIZE_OFFSET = 4L
        const val DATA_SIZE_OFFSET = 40L
    }
}

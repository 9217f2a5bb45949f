/*
 * Computes a WAV file's duration in seconds by dividing the data chunk size by the fmt chunk's
 * byte rate, returning null for anything it cannot read. durationSeconds checks the RIFF/WAVE
 * tags, then walks the chunks from offset 12. Both readers seek before reading, and any I/O error,
 * such as a truncated chunk header, is caught by runCatching and yields null.
 */
package com.zalvoza.translator.shared.audio.utils

import java.io.File
import java.io.RandomAccessFile

object WavAudioDurationParser {
    private const val wavHeaderMinimumSize = 44L;

    fun durationSeconds(file: File): Double? {
        if (!file.isFile || file.length() < wavHeaderMinimumSize) {
            return null
        }
        return runCatching {
            RandomAccessFile(file, "r").use { input ->
                if (readASCII(input, 0, 4) != "RIFF" || readASCII(input, 8, 4) != "WAVE") {
                    // Because use and runCatching are inline, this return exits durationSeconds
                    // itself.
                    return null
                }

                var cursor = 12L
                var byteRate: Long? = null
                var dataOffset: Long? = null
                var dataSize: Long? = null

                while (cursor + 8L <= input.length()) {
                    val chunkId = readASCII(input, cursor, 4)
                    val chunkSize = readUInt32LE(input, cursor + 4L)
                    val payloadOffset = cursor + 8L
                    if (payloadOffset > input.length()) {
                        break
                    }

                    when (chunkId) {
                        "fmt " -> {
                            // In the fmt payload the byte rate sits at offset 8, after the format,
                            // channel count and sample rate. For 16-bit stereo at 44,100 Hz it is
                            // 176,400.
                            if (chunkSize >= 16L && payloadOffset + 12L <= input.length()) {
                                // Byte rate field of the fmt chunk
                                byteRate = readUInt32LE(input, payloadOffset + 8L)
                            }
                        }

                        "data" -> {
                            dataOffset = payloadOffset
                            dataSize = chunkSize
                            break
                        }
                    }

                    // Chunks are padded to an even size
                    cursor += 8L + chunkSize + chunkSize % 2L
                }

                val actualByteRate = byteRate?.takeIf { it > 0L } ?: return null
                val actualDataOffset = dataOffset ?: return null
                val remainingSize = (input.length() - actualDataOffset).coerceAtLeast(0L)
                // The declared size is clamped to the bytes actually present. For example, a
                // declared 1,000,000 with 400,000 bytes after the offset gives 400,000, and a
                // result of zero gives null.
                val size = minOf(dataSize ?: remainingSize, remainingSize).takeIf { it > 0L } ?: return null

                // For example, 1,764,000 bytes at 176,400 bytes per second gives 10.0.
                size.toDouble() / actualByteRate
            }
        }.getOrNull()
    }

    private fun readASCII(input: RandomAccessFile, offset: Long, length: Int): String {
        input.seek(offset)
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return bytes.decodeToString()
    }

    private fun readUInt32LE(input: RandomAccessFile, offset: Long): Long {
        input.seek(offset)
        var value = 0L
        // Byte i is shifted left by 8*i. The result is kept as a Long so that sizes above
        // Int.MAX_VALUE stay positive.
        repeat(4) { index ->
            value = value or (input.readUnsignedByte().toLong() shl (index * 8))
        }
        return value
    }
}

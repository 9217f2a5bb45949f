/*
 * Boosts the loudness of 16-bit PCM WAV audio by a fixed decibel gain. PCM16WavLayout locates the
 * sample region and the data size field. Each little-endian sample is scaled and clamped to the
 * 16-bit range. The RIFF and data chunk sizes are then rewritten using the shared byte helpers.
 */
package com.zalvoza.translator.services.tts

import java.nio.charset.CharacterCodingException
import kotlin.math.pow
import kotlin.math.roundToInt

class TTSAudioPreprocessor(private val gainDecibels: Double = 3.0) : TTSAudioProcessing {
    @Throws(CharacterCodingException::class)
    override fun process(data: ByteArray): ByteArray {
        // If the layout cannot be parsed, the input array itself is returned untouched.
        val layout = PCM16WavLayout.parse(data) ?: return data
        // Convert the gain from decibels to a linear amplitude factor
        val linearGain = 10.0.pow(gainDecibels / 20.0)
        // Writing into a copy leaves the caller's array unchanged.
        val result = data.copyOf()
        var offset = layout.dataStart
        // Both bytes of a sample must lie before dataEnd, so a trailing odd byte is left as is.
        while (offset + 1 < layout.dataEnd) {
            val sample = readInt16LE(result, offset)
            // With the default 3 dB the factor is about 1.4125, so a sample of 30000 becomes about
            // 42376 and is clamped to 32767.
            val boosted = (sample * linearGain).roundToInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                .toShort()
            writeInt16LE(result, offset, boosted)
            offset += 2
        }
        // Refresh the RIFF chunk size and the data chunk size in the header
        writeUInt32LE(result, 4, (result.size - 8).toLong())
        writeUInt32LE(result, layout.dataSizeOffset, (layout.dataEnd - layout.dataStart).toLong())
        return result
    }

    private fun readInt16LE(data: ByteArray, offset: Int): Short {
        val low = data[offset].toInt() and 0xFF
        // The high byte is left unmasked, but toShort keeps only 16 bits, so bytes 0xFF 0xFF yield
        // -1.
        val high = data[offset + 1].toInt() shl 8
        return (high or low).toShort()
    }

    private fun writeInt16LE(data: ByteArray, offset: Int, value: Short) {
        data[offset] = (value.toInt() and 0xFF).toByte()
        data[offset + 1] = ((value.toInt() ushr 8) and 0xFF).toByte()
    }
}

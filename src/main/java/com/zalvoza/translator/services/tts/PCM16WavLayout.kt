/*
 * Checks that a byte array is a RIFF/WAVE file in 16-bit PCM format and finds where its sample
 * data lies. parse walks the chunks after the 12-byte header. It records the format check and the
 * data chunk's bounds and size-field position, and returns null on malformed or unsupported input.
 */
package com.zalvoza.translator.services.tts

internal data class PCM16WavLayout(
    val dataStart: Int,
    val dataEnd: Int,
    val dataSizeOffset: Int,
) {
    companion object {
        fun parse(data: ByteArray): PCM16WavLayout? {
            if (data.size < 12) return null
            if (data.ascii(0, 4) != "RIFF" || data.ascii(8, 12) != "WAVE") return null

            var offset = 12
            var hasFormat = false
            var dataStart: Int? = null
            var dataEnd: Int? = null
            var dataSizeOffset: Int? = null

            while (offset + 8 <= data.size) {
                val chunkId = data.ascii(offset, offset + 4) ?: return null
                val declaredSize = data.uint32LE(offset + 4) ?: return null
                val payloadStart = offset + 8
                // Declared sizes may run past the array, so readableEnd clamps to it: a 100-byte
                // array whose data payload starts at 44 and declares 1000 bytes gives dataEnd 100.
                val payloadEnd = payloadStart + declaredSize
                if (payloadStart > data.size) return null
                val readableEnd = minOf(payloadEnd, data.size.toLong()).toInt()

                when (chunkId) {
                    "fmt " -> {
                        if (declaredSize < 16) return null
                        val audioFormat = data.uint16LE(payloadStart) ?: return null
                        if (audioFormat != 1) return null
                        // Offset 22 from the chunk start is the bits-per-sample field, 14 bytes
                        // into the fmt payload.
                        if (data.uint16LE(offset + 22) != 16) return null
                        hasFormat = true
                    }

                    "data" -> {
                        // If there are several data chunks, the last one wins.
                        dataStart = payloadStart
                        dataEnd = readableEnd
                        // This is the position of the data chunk's 4-byte size field.
                        dataSizeOffset = offset + 4
                    }
                }

                // Chunks with an odd size are followed by one padding byte.
                offset = if (payloadEnd >= data.size) {
                    // A chunk that reaches the end of the array ends the walk.
                    data.size.toLong()
                } else {
                    payloadEnd + (declaredSize % 2L)
                }.toInt()
            }

            val start = dataStart ?: return null
            val end = dataEnd ?: return null
            val sizeOffset = dataSizeOffset ?: return null
            // An odd byte count cannot hold whole 16-bit samples.
            if (!hasFormat || (end - start) % 2 != 0) return null
            return PCM16WavLayout(
                dataStart = start,
                dataEnd = end,
                dataSizeOffset = sizeOffset,
            )
        }
    }
}

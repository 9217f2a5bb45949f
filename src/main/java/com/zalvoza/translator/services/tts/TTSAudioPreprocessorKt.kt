/*
 * Little-endian byte helpers shared by the WAV processing. The readers return null when the
 * requested bytes would fall past the end of the array, and the writer stores a 32-bit value in
 * place.
 */
@file:JvmName("TTSAudioPreprocessorKt")

package com.zalvoza.translator.services.tts

import java.nio.charset.CharacterCodingException
import kotlin.text.decodeToString

@Throws(CharacterCodingException::class)
internal fun ByteArray.ascii(start: Int, end: Int): String? {
    if (start < 0 || end > size || start > end) return null
    return decodeToString(start, end)
}

internal fun ByteArray.uint16LE(offset: Int): Int? {
    if (offset + 1 >= size) return null
    val low = this[offset].toInt() and 0xFF
    val high = this[offset + 1].toInt() and 0xFF
    // For example, bytes 0x34 then 0x12 give 0x1234.
    return (high shl 8) or low
}

internal fun ByteArray.uint32LE(offset: Int): Long? {
    if (offset + 3 >= size) return null
    val byte0 = this[offset].toLong() and 0xFFL
    val byte1 = this[offset + 1].toLong() and 0xFFL
    val byte2 = this[offset + 2].toLong() and 0xFFL
    val byte3 = this[offset + 3].toLong() and 0xFFL
    // A Long keeps values above Int.MAX_VALUE positive.
    return byte0 or (byte1 shl 8) or (byte2 shl 16) or (byte3 shl 24)
}

/**
 * The caller must ensure offset + 3 is inside target; only the low 32 bits of value are written.
 */
internal fun writeUInt32LE(target: ByteArray, offset: Int, value: Long) {
    target[offset] = (value and 0xFF).toByte()
    target[offset + 1] = ((value ushr 8) and 0xFF).toByte()
    target[offset + 2] = ((value ushr 16) and 0xFF).toByte()
    target[offset + 3] = ((value ushr 24) and 0xFF).toByte()
}

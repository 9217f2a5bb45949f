/*
 * Packs and unpacks the binary media frames sent over the Qiduoduo socket, which carry a 9-byte
 * big-endian header (version, media type, stream ID, 16-bit sequence, 32-bit millisecond delta)
 * followed by the payload. Encoding is used for uplink microphone PCM on stream 1, and decoding
 * yields frames that the session checks against stream 2 and the PCM type.
 */
package com.zalvoza.translator.services.qiduoduo

import java.nio.ByteBuffer
import java.nio.ByteOrder

object QiduoduoMediaFrameCodec {
    const val VERSION = 1
    const val HEADER_SIZE = 9
    const val TURN_ID_PREFIX_BYTES = 16
    const val INPUT_STREAM_ID = 1
    const val OUTPUT_STREAM_ID = 2
    const val PCM_MEDIA_TYPE = 3

    fun encodeInputPCM(pcm: ByteArray, sequence: Int, deltaMilliseconds: Long): ByteArray {
        return ByteBuffer.allocate(HEADER_SIZE + pcm.size).order(ByteOrder.BIG_ENDIAN).apply {
            put(VERSION.toByte())
            put(PCM_MEDIA_TYPE.toByte())
            put(INPUT_STREAM_ID.toByte())
            putShort(sequence.toShort())
            // A delta above Int.MAX_VALUE still fits, because the int's four bytes hold the
            // unsigned value, and decode restores it by masking.
            putInt(deltaMilliseconds.coerceIn(0, UInt.MAX_VALUE.toLong()).toInt())
            put(pcm)
        }.array()
    }

    fun decode(data: ByteArray): QiduoduoMediaFrame? {
        // Input shorter than the header returns null.
        if (data.size < HEADER_SIZE) return null
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN)
        return QiduoduoMediaFrame(
            version = buffer.get().toInt() and 0xff,
            mediaType = buffer.get().toInt() and 0xff,
            streamID = buffer.get().toInt() and 0xff,
            sequence = buffer.short.toInt() and 0xffff,
            deltaMilliseconds = buffer.int.toLong() and 0xffff_ffffL,
            payload = data.copyOfRange(HEADER_SIZE, data.size),
        )
    }
}

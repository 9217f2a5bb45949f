/*
 * Helpers for the Qiduoduo WebSocket protocol that normalise serial numbers and turn IDs, derive a
 * turn ID from the leading bytes of an audio payload, and read optional fields from Gson JSON
 * objects. Blank input becomes null or an empty string instead of an error.
 */
package com.zalvoza.translator.services.qiduoduo

import com.google.gson.Gson
import com.google.gson.JsonObject

internal fun sanitizedSerialNumber(raw: String?): String? =
    raw?.trim()?.takeIf { it.isNotEmpty() }

// Dashed or plain 32-digit hex IDs become plain lowercase hex; any other value is returned trimmed.
internal fun canonicalQiduoduoTurnID(raw: String?): String {
    // Null, empty or whitespace-only input returns the empty string.
    val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return ""
    // Every dash is removed wherever it appears, so a 36-character dashed ID with four dashes
    // shrinks to 32 characters before the check.
    val compact = value.replace("-", "")
    val isCanonical = compact.length == 32 &&
        compact.all { it in "0123456789abcdefABCDEF" }
    return if (isCanonical) compact.lowercase() else value
}

/**
 * Hex-encodes the first TURN_ID_PREFIX_BYTES bytes as lowercase text, two characters per byte. Any
 * bytes after the prefix are ignored, and a payload shorter than the prefix yields null.
 */
internal fun qiduoduoTurnIDFromAudioPrefix(payload: ByteArray): String? {
    if (payload.size < QiduoduoMediaFrameCodec.TURN_ID_PREFIX_BYTES) {
        return null
    }
    val builder = StringBuilder(32)
    for (index in 0 until QiduoduoMediaFrameCodec.TURN_ID_PREFIX_BYTES) {
        // Masking with 0xFF undoes Kotlin's signed bytes. For example, byte -89 becomes 167, whose
        // high nibble 10 gives 'a' and low nibble 7 gives '7'.
        val byte = payload[index].toInt() and 0xFF
        builder.append("0123456789abcdef"[byte ushr 4])
        builder.append("0123456789abcdef"[byte and 0x0F])
    }
    return builder.toString()
}

/**
 * A missing key and an explicit JSON null both give null. Any other element goes through Gson's
 * accessor, which throws if the element cannot be read as that type.
 */
internal fun JsonObject.stringOrNull(name: String): String? =
    get(name)?.takeUnless { it.isJsonNull }?.asString

internal fun JsonObject.intOrNull(name: String): Int? =
    get(name)?.takeUnless { it.isJsonNull }?.asInt

internal fun JsonObject.longOrNull(name: String): Long? =
    get(name)?.takeUnless { it.isJsonNull }?.asLong

internal fun JsonObject.toJson(gson: Gson): String = gson.toJson(this)

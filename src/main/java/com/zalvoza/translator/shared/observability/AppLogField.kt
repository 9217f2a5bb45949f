/*
 * Builds key/value fields whose values are already single-line strings, for AppLogFormatter to
 * join into one log line. Each field holds one or more parts, and the formatter flattens them. The
 * companion factories turn nulls, numbers, booleans, errors and body text into parts with fixed
 * keys. String paths substitute a placeholder for empty input and turn newlines, carriage returns
 * and tabs into spaces. Some factories return lists, so one call can add several fields, and
 * device addresses become a tail part plus a hash part.
 */
package com.zalvoza.translator.shared.observability

import java.security.MessageDigest
import java.util.Locale

/**
 * The primary constructor is private, so multi-part fields can only come from the companion; the
 * public constructor builds a single part.
 */
class AppLogField private constructor(
    val parts: List<Part>
) {
    data class Part(
        val key: String,
        val value: String
    )

    constructor(key: String, value: String) : this(listOf(Part(key, value)))

    companion object {
        /**
         * A null or empty value logs as the placeholder instead of nothing. Sanitizing runs after
         * that substitution, so a value of only a newline survives as a single space.
         */
        fun string(key: String, value: String?): AppLogField {
            return AppLogField(
                key = key,
                value = sanitize(value.orEmpty().ifEmpty { "无" })
            )
        }

        fun int(key: String, value: Int): AppLogField {
            return AppLogField(key = key, value = value.toString())
        }

        fun long(key: String, value: Long): AppLogField {
            return AppLogField(key = key, value = value.toString())
        }

        fun double(key: String, value: Double, fractionDigits: Int = 3): AppLogField {
            // A negative digit count becomes 0, and Locale.US keeps '.' as the separator whatever
            // the device locale; for example 1.23456 with the default 3 logs as 1.235.
            val digits = fractionDigits.coerceAtLeast(0)
            return AppLogField(
                key = key,
                value = String.format(Locale.US, "%.${digits}f", value)
            )
        }

        fun bool(key: String, value: Boolean): AppLogField {
            return AppLogField(key = key, value = if (value) "是" else "否")
        }

        fun count(key: String, value: Int): AppLogField = int(key, value)

        fun durationMillis(key: String, value: Long): AppLogField = long(key, value)

        fun asrSessionID(value: String?): AppLogField = string("ASR会话ID", value)

        fun asrItemID(value: String?): AppLogField = string("ASR条目ID", value)

        fun asrServerEventType(value: String?): AppLogField {
            // Blank event types, not only null or empty ones, fall back to the unknown label.
            return string("ASR服务端事件", value?.takeIf { it.isNotBlank() } ?: "未知")
        }

        fun payloadLength(key: String = "载荷长度", length: Int): AppLogField {
            // Negative lengths are clamped to 0, so the field never shows a negative size.
            return int(key, length.coerceAtLeast(0))
        }

        fun payloadLength(key: String = "载荷长度", bytes: ByteArray?): AppLogField {
            // A null array counts as 0 bytes.
            return payloadLength(key, bytes?.size ?: 0)
        }

        fun contentLength(key: String, value: String?): AppLogField {
            // The key gets a length suffix, and the count is of the raw, untrimmed string.
            return int("${key}长度", value?.length ?: 0)
        }

        fun textSummary(key: String, value: String?): List<AppLogField> {
            // Emptiness is judged after trimming but length is not, so a value of two spaces logs
            // length 2 together with empty true.
            val text = value?.trim().orEmpty()
            return listOf(
                contentLength(key, value),
                bool("${key}为空", text.isEmpty())
            )
        }

        fun language(value: String?): AppLogField = string("语言", value.orEmpty().ifEmpty { "自动" })

        fun generation(value: Int): AppLogField = int("链路代次", value)

        fun scenarioID(value: String?): AppLogField = string("情景ID", value)

        fun generationStatusID(value: String?): AppLogField = string("生成状态ID", value)

        fun playbackID(value: String?): AppLogField = string("播报ID", value)

        fun deviceCommand(value: String?): AppLogField = string("设备命令", value)

        fun responseResult(value: String?): AppLogField = string("回包结果", value)

        fun firmwareVersion(value: String?): AppLogField = string("固件版本", value.orEmpty().ifEmpty { "无" })

        fun battery(percent: Int, isCharging: Boolean): List<AppLogField> {
            return listOf(
                int("电量百分比", percent),
                bool("正在充电", isCharging)
            )
        }

        fun secretReceived(payloadLength: Int): AppLogField {
            return int("密钥载荷长度", payloadLength.coerceAtLeast(0))
        }

        fun deviceSerialNumber(value: String?): AppLogField = string("设备SN", value)

        fun deviceAddress(value: String?): AppLogField = redactedIdentifier("设备地址", value)

        /**
         * The type uses the Kotlin simple name, falling back to the Java one when that is null.
         * The detail uses the message, or toString() when the message is null.
         */
        fun errorSummary(error: Throwable): List<AppLogField> {
            return listOf(
                string("错误类型", error::class.simpleName ?: error.javaClass.simpleName),
                errorDetail((error.message ?: error.toString()))
            )
        }

        fun errorDetail(value: String?): AppLogField = string("错误详情", value.orEmpty().ifEmpty { "无" })

        fun bodyPreview(key: String = "响应体摘要", value: String?, limit: Int = 240): List<AppLogField> {
            // The body is trimmed and sanitized before measuring, so the length and truncation
            // fields describe the cleaned text.
            val text = sanitize(value?.trim().orEmpty())
            // Empty bodies still emit all three fields, so every preview has the same keys.
            if (text.isEmpty()) {
                return listOf(
                    string(key, "无"),
                    int("${key}长度", 0),
                    bool("${key}已截断", false)
                )
            }
            // A limit below 1 is raised to 1. For example, a 300-character body with the default
            // 240 logs its first 240 characters, length 300 and truncated true.
            val safeLimit = limit.coerceAtLeast(1)
            val isTruncated = text.length > safeLimit
            return listOf(
                string(key, if (isTruncated) text.take(safeLimit) else text),
                int("${key}长度", text.length),
                bool("${key}已截断", isTruncated)
            )
        }

        // Logs only the last four characters plus a short hash instead of the full identifier.
        private fun redactedIdentifier(keyPrefix: String, value: String?): AppLogField {
            // Trimming first means surrounding whitespace changes neither the tail nor the hash.
            val normalizedValue = value?.trim().orEmpty()
            // Empty input yields only the tail part holding the placeholder, with no hash part.
            if (normalizedValue.isEmpty()) {
                return AppLogField(key = "${keyPrefix}尾号", value = "无")
            }
            return AppLogField(
                parts = listOf(
                    Part(key = "${keyPrefix}尾号", value = sanitize(normalizedValue.takeLast(4))),
                    Part(key = "${keyPrefix}哈希", value = normalizedValue.shortHash())
                )
            )
        }

        private fun String.shortHash(): String {
            // SHA-256 over the string's UTF-8 bytes; only the first 8 of its 32 bytes are kept,
            // giving 16 lowercase hex characters.
            val bytes = MessageDigest.getInstance("SHA-256").digest(this.toByteArray())
            return bytes.take(8).joinToString(separator = "") { byte -> "%02x".format(byte) }
        }

        private fun sanitize(value: String): String {
            // Each of these characters becomes exactly one space, so the string length stays the
            // same.
            return value
                .replace('\n', ' ')
                .replace('\r', ' ')
                .replace('\t', ' ')
        }
    }
}

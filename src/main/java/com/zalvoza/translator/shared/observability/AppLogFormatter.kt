/*
 * Turns an AppLogEvent into one text line. The line starts with a bracketed domain label, followed
 * by a level label only for warnings and errors. Next comes the message and, when any parts exist,
 * every part of every field as key=value.
 */
package com.zalvoza.translator.shared.observability

object AppLogFormatter {
    fun format(event: AppLogEvent): String {
        val domainLabel = buildString {
            append("[")
            append(event.domain.logLabel)
            append("]")
            if (event.level == AppLogLevel.Warning || event.level == AppLogLevel.Error) {
                append("[")
                append(event.level.logLabel)
                append("]")
            }
        }
        // Multi-part fields are flattened, so each part becomes its own pair in order.
        val fieldsText = event.fields
            .flatMap(AppLogField::parts)
            .joinToString(separator = "，") { part ->
                "${part.key}=${formatValue(part.value)}"
            }
        return buildString {
            append(domainLabel)
            append(" ")
            append(event.message)
            if (fieldsText.isNotEmpty()) {
                append("：")
                append(fieldsText)
            }
        }
    }

    private fun formatValue(value: String): String {
        // Values with spaces or double quotes are quoted with inner quotes escaped, so a b logs as
        // "a b".
        return if (value.contains(' ') || value.contains('"')) {
            "\"${value.replace("\"", "\\\"")}\""
        } else {
            value
        }
    }
}

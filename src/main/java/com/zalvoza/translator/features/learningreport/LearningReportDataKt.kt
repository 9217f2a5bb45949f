@file:JvmName("LearningReportDataKt")

package com.zalvoza.translator.features.learningreport

import java.util.Locale

import kotlin.ranges.IntRange

/**
 * Clamped to 0..1. A zero or negative total yields 0 rather than dividing.
 */
fun reportFraction(value: Int, total: Int): Float =
    if (total > 0) {
        (value.toFloat() / total).coerceIn(0f, 1f)
    } else {
        0f
    }


fun reportNumber(value: Double): String =
    if (value % 1.0 == 0.0) {
        value.toLong().toString()
    } else {
        // Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
        String.format(Locale.ROOT, "%.1f", value)
    }

/**
 * Derives the highlight underline range from the given fragment. Only returns
 * a range when the fragment appears exactly once in the text; otherwise null
 * so the text renders without an ambiguous underline.
 */
fun reportHighlightRange(text: String?, fragment: String?): IntRange? {
    if (text == null || fragment.isNullOrBlank()) return null
    val start = text.indexOf(fragment)
    if (start < 0) return null
    // Searching again from start + 1 also catches overlapping repeats, such as "aa" inside "aaa".
    if (text.indexOf(fragment, startIndex = start + 1) >= 0) return null
    return start until start + fragment.length
}

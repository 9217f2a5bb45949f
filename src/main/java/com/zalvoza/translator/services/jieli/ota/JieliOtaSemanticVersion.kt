/*
 * Compares dotted version strings numerically, one segment at a time, after trimming whitespace
 * and stripping leading v or V characters.
 */
package com.zalvoza.translator.services.jieli.ota

object JieliOtaSemanticVersion {
    fun compare(lhs: String, rhs: String): VersionComparison {
        val leftSegments = segments(lhs)
        val rightSegments = segments(rhs)
        val maxLength = maxOf(leftSegments.size, rightSegments.size)

        for (index in 0 until maxLength) {
            // A missing segment counts as 0, so "1.2" and "1.2.0" compare Equal.
            val left = leftSegments.getOrElse(index) { 0 }
            val right = rightSegments.getOrElse(index) { 0 }

            // The first differing segment decides the result: "1.10" against "1.9" compares 10
            // with 9, so it returns Newer.
            if (left < right) return VersionComparison.Older
            if (left > right) return VersionComparison.Newer
        }

        return VersionComparison.Equal
    }

    /**
     * Non-numeric segments become 0, so "1.x" compares the same as "1.0".
     */
    private fun segments(version: String): List<Int> =
        version.trim()
            .trimStart('v', 'V')
            .split(".")
            .map { it.toIntOrNull() ?: 0 }
}

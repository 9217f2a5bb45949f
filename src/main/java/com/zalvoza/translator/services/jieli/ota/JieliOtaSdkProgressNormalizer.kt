/*
 * Turns SDK percent progress into a 0..1 fraction: 42 becomes 0.42, 150 clamps to 1, and -5 clamps
 * to 0.
 */
package com.zalvoza.translator.services.jieli.ota

object JieliOtaSdkProgressNormalizer {
    fun toFraction(progress: Float): Float = (progress / 100f).coerceIn(0f, 1f)
}

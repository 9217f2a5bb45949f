/*
 * Holds a speech rate as an integer tick from 7 to 15, read as tick divided by ten, and derives
 * two other rate scales from that tick.
 */
package com.zalvoza.translator.services.tts

import java.util.Locale
import kotlin.math.roundToInt

data class TTSSpeechRateSetting(val tick: Int) {
    init {
        // The constructor throws on an out-of-range tick, while fromTick and fromMultiplier clamp
        // into range instead.
        require(tick in minTick..maxTick) { "TTS speech rate tick must be in $minTick..$maxTick" }
    }

    val multiplier: Double
        get() = tick / 10.0

    /**
     * Tick 7 gives 0.6, not 0.7.
     */
    val cosyVoiceSpeed: Double
        get() = if (tick == minTick) 0.6 else multiplier

    /**
     * Signed offset from tick 10, so 7 gives -30 and 15 gives 50.
     */
    val doubaoSpeechRate: Int
        get() = (tick - defaultTick) * 10

    fun displayText(): String = String.format(Locale.US, "%.1fx", multiplier)

    companion object {
        const val minTick: Int = 7
        const val defaultTick: Int = 10
        const val maxTick: Int = 15

        val Default: TTSSpeechRateSetting = TTSSpeechRateSetting(defaultTick)

        fun fromTick(tick: Int): TTSSpeechRateSetting =
            TTSSpeechRateSetting(tick.coerceIn(minTick, maxTick))

        // 1.26 becomes 12.6, rounds to 13, then is clamped.
        fun fromMultiplier(multiplier: Double): TTSSpeechRateSetting =
            fromTick((multiplier * 10.0).roundToInt())
    }
}

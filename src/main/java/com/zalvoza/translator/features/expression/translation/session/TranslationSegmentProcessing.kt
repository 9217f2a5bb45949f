/*
 * Models a segment's pending step: AwaitingMT carries no data, while AwaitingTTS already holds
 * translated text.
 */
package com.zalvoza.translator.features.expression.translation.session

/** 转写阶段产生的最小闭包状态。 */
sealed class TranslationSegmentProcessing {
    data object AwaitingMT : TranslationSegmentProcessing()
    data class AwaitingTTS(val translatedText: String) : TranslationSegmentProcessing()
}

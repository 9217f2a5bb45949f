/*
 * Exception subclasses for a blank transcript and for an empty review reply, each with a fixed
 * message.
 */
package com.zalvoza.translator.features.expression.correction.pipeline

sealed class CorrectionServiceError(message: String) : Exception(message) {
    data object EmptyTranscript : CorrectionServiceError("未识别到可纠错的文本")
    data object EmptyReviewContent : CorrectionServiceError("语法纠错返回了空内容")
}

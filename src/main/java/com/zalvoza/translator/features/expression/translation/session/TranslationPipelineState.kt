/*
 * Names six pipeline states; an exhaustive `when` over them must handle each one.
 */
package com.zalvoza.translator.features.expression.translation.session

enum class TranslationPipelineState {
    Processing,
    Ready,
    Failed,
    Blocked,
    Interrupted,
    Unsupported
}

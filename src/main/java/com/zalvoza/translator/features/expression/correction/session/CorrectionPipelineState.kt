/*
 * Five pipeline states; this enum defines no order or transitions between them.
 */
package com.zalvoza.translator.features.expression.correction.session

enum class CorrectionPipelineState {
    Processing,
    Ready,
    Failed,
    Blocked,
    Interrupted
}

/*
 * Five request states; this enum defines no order or transitions between them.
 */
package com.zalvoza.translator.features.expression.correction.session

enum class CorrectionRequestState {
    Idle,
    Requesting,
    Interrupted,
    Succeeded,
    Failed
}

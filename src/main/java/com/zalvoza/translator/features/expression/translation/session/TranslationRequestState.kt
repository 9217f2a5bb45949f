/*
 * Names five request states, with Interrupted kept apart from both Failed and Succeeded.
 */
package com.zalvoza.translator.features.expression.translation.session

enum class TranslationRequestState {
    Idle,
    Requesting,
    Interrupted,
    Succeeded,
    Failed
}

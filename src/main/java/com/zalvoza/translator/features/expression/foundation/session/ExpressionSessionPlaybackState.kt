/*
 * Audio state the coordinator sets per item: Playing while the item's audio plays, otherwise Idle.
 */
package com.zalvoza.translator.features.expression.foundation.session

enum class ExpressionSessionPlaybackState {
    Idle,
    Playing,
}

/*
 * Suspends for the given number of milliseconds using coroutine delay, and cancellation ends the
 * wait early.
 */
package com.zalvoza.translator.features.expression.correction.session

import kotlinx.coroutines.delay

internal suspend fun awaitCorrectionDelay(delayMillis: Long) {
    delay(delayMillis)
}

/*
 * Supplies a suspending sleep that waits the given milliseconds using coroutine delay.
 */
package com.zalvoza.translator.features.expression.translation.session

import kotlinx.coroutines.delay

internal typealias SuspendingSleep = suspend (Long) -> Unit

internal val sessionDelay: SuspendingSleep = { delay(it) }

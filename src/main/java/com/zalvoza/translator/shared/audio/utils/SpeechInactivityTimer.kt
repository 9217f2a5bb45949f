/*
 * Runs one restartable timeout on the given scope and calls onTimeout on callbackDispatcher once
 * timeoutMillis pass without a newer schedule or a cancel. Both schedule and cancel bump the
 * shared generation under stateLock and cancel the previous job. The launched job compares its
 * captured generation before and after switching dispatchers, so only the latest schedule can
 * fire.
 */
package com.zalvoza.translator.shared.audio.utils

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpeechInactivityTimer(
    private val scope: CoroutineScope,
    private val timeoutMillis: Long = DefaultTimeoutMillis,
    private val callbackDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {
    private val stateLock = Any()
    private var timeoutJob: Job? = null
    // Bumped on every schedule/cancel so that stale timeouts never fire.
    private val generation = AtomicLong(0)

    fun schedule(onTimeout: () -> Unit) {
        synchronized(stateLock) {
            val scheduledGeneration = generation.incrementAndGet()
            timeoutJob?.cancel()
            val scheduledJob = scope.launch {
                sleep(timeoutMillis)
                if (!isActive || generation.get() != scheduledGeneration) return@launch

                withContext(callbackDispatcher) {
                    // Checked again because a cancel or reschedule can land while the switch to
                    // callbackDispatcher is pending.
                    if (isActive && generation.get() == scheduledGeneration) {
                        onTimeout()
                    }
                }
            }
            timeoutJob = scheduledJob
        }
    }

    fun cancel() {
        synchronized(stateLock) {
            generation.incrementAndGet()
            timeoutJob?.cancel()
            timeoutJob = null
        }
    }

    companion object {
        /**
         * 5 * 60,000 = 300,000 ms, five minutes.
         */
        const val DefaultTimeoutMillis = 5 * 60_000L
    }
}

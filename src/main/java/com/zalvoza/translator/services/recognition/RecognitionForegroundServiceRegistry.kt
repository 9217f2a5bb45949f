/*
 * Reference-counts leases per foreground service type and starts the recognition foreground
 * service on each acquire with the full set of active types. It stops the service when the last
 * lease is released. A start token marks each start until markForegroundStarted or
 * markForegroundStartFailed settles it. If the last lease goes while any token is pending, the
 * stop is deferred through a flag and done when the last pending start settles. All shared state
 * is guarded by locking on counts.
 */
package com.zalvoza.translator.services.recognition

import android.content.Context
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

object RecognitionForegroundServiceRegistry {
    /**
     * Generated tokens start at 1 and only increase, so -1 cannot match one of them.
     */
    const val MISSING_START_TOKEN = -1L

    private val counts = mutableMapOf<RecognitionForegroundServiceType, Int>()
    private val pendingStartTokens = mutableSetOf<Long>()
    /**
     * Set when the last lease is released while starts are still pending; settleForegroundStart
     * clears it when it performs the deferred stop.
     */
    private var shouldStopAfterForegroundStart = false
    private val tokenGenerator = AtomicLong(1)

    fun acquire(
        context: Context,
        serviceType: RecognitionForegroundServiceType
    ): RecognitionForegroundServiceLease {
        // Taken outside the lock; the atomic counter alone keeps tokens unique across concurrent
        // acquires.
        val startToken = tokenGenerator.getAndIncrement()
        // The count increment and token registration share one lock, so a concurrent release sees
        // both this lease and its pending start and will not stop the service under it.
        val activeTypes = synchronized(counts) {
            val current = (counts[serviceType] ?: 0) + 1
            counts[serviceType] = current
            pendingStartTokens += startToken
            activeTypesLocked()
        }

        val startResult = runCatching {
            // The intent carries every active type, not just this one: a second ConnectedDevice
            // acquire raises its count from 1 to 2 and still sends the set containing only
            // ConnectedDevice.
            context.startForegroundService(
                RecognitionForegroundService.startIntent(
                    context = context,
                    serviceTypes = activeTypes,
                    startToken = startToken
                )
            )
        }
        // Roll back this acquire as a release of its lease: once no lease remains, the service is
        // stopped, or the stop is deferred while other starts are still pending.
        startResult.exceptionOrNull()?.let { throwable ->
            synchronized(counts) { pendingStartTokens -= startToken }
            release(context, serviceType)
            throw RecognitionForegroundServiceStartException(
                throwable.message ?: throwable.toString()
            )
        }

        return AndroidRecognitionForegroundServiceLease(
            context = context,
            serviceType = serviceType
        )
    }

    fun markForegroundStarted(context: Context, startToken: Long) {
        settleForegroundStart(context, startToken)
    }

    fun markForegroundStartFailed(context: Context, startToken: Long) {
        settleForegroundStart(context, startToken)
    }

    private fun settleForegroundStart(context: Context, startToken: Long) {
        val shouldStop = synchronized(counts) {
            pendingStartTokens -= startToken
            // The deferred stop runs only if it was requested, no lease has been acquired since,
            // and this was the last pending start.
            val stop = shouldStopAfterForegroundStart &&
                activeTypesLocked().isEmpty() &&
                pendingStartTokens.isEmpty()
            if (stop) shouldStopAfterForegroundStart = false
            stop
        }
        if (shouldStop) {
            // Failures of stopService are swallowed, as in release.
            runCatching { context.stopService(RecognitionForegroundService.serviceIntent(context)) }
        }
    }

    private fun release(context: Context, serviceType: RecognitionForegroundServiceType) {
        val shouldStop = synchronized(counts) {
            decrementLocked(serviceType)
            if (activeTypesLocked().isEmpty()) {
                // A start intent is still outstanding, so stopping now is deferred until that
                // start settles.
                if (pendingStartTokens.isNotEmpty()) {
                    shouldStopAfterForegroundStart = true
                    false
                } else {
                    true
                }
            } else {
                false
            }
        }
        if (shouldStop) {
            runCatching {
                context.stopService(RecognitionForegroundService.serviceIntent(context))
            }
        }
    }

    private fun decrementLocked(serviceType: RecognitionForegroundServiceType) {
        // A release for a type with no count leaves it absent; a count of 1 drops to 0 and the
        // entry is removed, so counts keeps only positive values.
        val nextCount = ((counts[serviceType] ?: 0) - 1).coerceAtLeast(0)
        if (nextCount == 0) {
            counts.remove(serviceType)
        } else {
            counts[serviceType] = nextCount
        }
    }

    private fun activeTypesLocked(): Set<RecognitionForegroundServiceType> {
        // Called only while holding the counts lock; toSet returns a copy that callers use after
        // the lock is released.
        return counts.filterValues { it > 0 }.keys.toSet()
    }

    private class AndroidRecognitionForegroundServiceLease(
        private val context: Context,
        private val serviceType: RecognitionForegroundServiceType
    ) : RecognitionForegroundServiceLease {
        private val released = AtomicBoolean(false)

        override fun release() {
            // Only the first call decrements; later calls on the same lease return without
            // touching the counts.
            if (!released.compareAndSet(false, true)) return
            RecognitionForegroundServiceRegistry.release(context, serviceType)
        }
    }
}

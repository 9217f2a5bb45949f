/*
 * Counts overlapping upgrades so callers can ask whether any is running. Each beginUpgrade should
 * be matched by one endUpgrade.
 */
package com.zalvoza.translator.services.jieli.ota

import java.util.concurrent.atomic.AtomicInteger

class JieliOtaOperationGuard {
    private val activeUpgradeCount = AtomicInteger(0)

    val isUpgradeInProgress: Boolean
        get() = activeUpgradeCount.get() > 0

    fun beginUpgrade() {
        activeUpgradeCount.incrementAndGet()
    }

    fun endUpgrade() {
        // Decrement atomically, but never below zero
        do {
            val current = activeUpgradeCount.get()
            // An unmatched end returns at zero. For example, one begin followed by two ends leaves
            // the count at 0, not -1.
            if (current == 0) return
        } while (!activeUpgradeCount.compareAndSet(current, current - 1))
    }
}

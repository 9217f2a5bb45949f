/*
 * Tracks which owner holds the current recognition start request, plus a sequence number.
 * registerStart returns that number, and an asynchronous settle later checks isCurrent. The check
 * fails once another owner starts, the owner stops, or invalidateAll runs. Every method
 * synchronizes on the instance.
 */
package com.zalvoza.translator.services.recognition

internal class RecognitionRequestCoordinator {
    private var sequence = 0L
    private var requestedOwner: RecognitionRuntimeOwnerID? = null

    @Synchronized
    fun registerStart(ownerID: RecognitionRuntimeOwnerID): Long {
        // A repeated start by the same owner returns the unchanged sequence, so its earlier
        // attempts stay valid.
        if (requestedOwner != ownerID) {
            // 记录目标 owner，并让此前异步 settle 中的旧尝试全部失效。
            sequence += 1L
            requestedOwner = ownerID
        }
        return sequence
    }

    @Synchronized
    fun registerStop(ownerID: RecognitionRuntimeOwnerID) {
        if (requestedOwner == ownerID) {
            // 撤销当前 start 请求时，同时废弃旧 settle。
            sequence += 1L
            requestedOwner = null
        }
    }

    @Synchronized
    fun clearIfCurrent(ownerID: RecognitionRuntimeOwnerID) {
        // The sequence is not bumped here, but isCurrent still fails because the owner no longer
        // matches.
        if (requestedOwner == ownerID) {
            requestedOwner = null
        }
    }

    @Synchronized
    fun invalidateAll() {
        sequence += 1L
        requestedOwner = null
    }

    @Synchronized
    fun isCurrent(request: Long, ownerID: RecognitionRuntimeOwnerID): Boolean {
        return sequence == request && requestedOwner == ownerID
    }
}

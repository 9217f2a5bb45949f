package com.zalvoza.translator.services.audio

/**
 * Tracks one active owner and its release callback. A request from a different owner runs the
 * previous owner's callback before taking over.
 */
class AppAudioOwnerCoordinator : AppAudioOwnerCoordinating {
    private var activeOwner: AppAudioOwnerID? = null
    private var releaseActiveOwner: (() -> Unit)? = null

    override fun requestOwnership(owner: AppAudioOwnerID, releaseCurrentOwner: () -> Unit) {
        // When the current owner requests again, only its callback is replaced, so it is never
        // asked to release itself.
        if (activeOwner == owner) {
            releaseActiveOwner = releaseCurrentOwner
            return
        }

        releaseActiveOwner?.invoke()
        activeOwner = owner
        releaseActiveOwner = releaseCurrentOwner
    }

    override fun releaseOwnership(owner: AppAudioOwnerID) {
        // A release from an owner that is not active is ignored. A matching release drops the
        // callback without invoking it.
        if (activeOwner != owner) {
            return
        }
        activeOwner = null
        releaseActiveOwner = null
    }
}

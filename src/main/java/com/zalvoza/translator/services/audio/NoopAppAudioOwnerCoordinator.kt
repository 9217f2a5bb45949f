/*
 * An ownership coordinator that ignores every request and release, and never invokes
 * releaseCurrentOwner.
 */
package com.zalvoza.translator.services.audio

class NoopAppAudioOwnerCoordinator : AppAudioOwnerCoordinating {
    override fun requestOwnership(owner: AppAudioOwnerID, releaseCurrentOwner: () -> Unit) = Unit
    override fun releaseOwnership(owner: AppAudioOwnerID) = Unit
}

/*
 * Contract for passing audio ownership between owners, each of which supplies a release callback.
 */
package com.zalvoza.translator.services.audio

interface AppAudioOwnerCoordinating {
    fun requestOwnership(owner: AppAudioOwnerID, releaseCurrentOwner: () -> Unit)
    fun releaseOwnership(owner: AppAudioOwnerID)
}

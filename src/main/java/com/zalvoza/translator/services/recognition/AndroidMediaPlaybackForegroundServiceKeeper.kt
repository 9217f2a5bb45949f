/*
 * Audio playback keep-alive that reuses the recognition foreground-service keeper with the
 * media-playback service type. It adapts each acquired lease to the audio module's lease
 * interface.
 */
package com.zalvoza.translator.services.recognition

import android.content.Context
import com.zalvoza.translator.services.audio.AudioPlaybackForegroundServiceKeeping
import com.zalvoza.translator.services.audio.AudioPlaybackForegroundServiceLease

class AndroidMediaPlaybackForegroundServiceKeeper(
    context: Context
) : AudioPlaybackForegroundServiceKeeping {
    private val delegate = AndroidRecognitionForegroundServiceKeeper(
        context,
        RecognitionForegroundServiceType.MediaPlayback
    )

    override fun acquire(): AudioPlaybackForegroundServiceLease {
        val lease = delegate.acquire()
        // The returned object only forwards release to the delegate's lease, so releasing it
        // releases the underlying recognition lease.
        return object : AudioPlaybackForegroundServiceLease {
            override fun release() {
                lease.release()
            }
        }
    }
}

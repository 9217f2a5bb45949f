/*
 * Configures the shared file cache for listen audio: each entry is named by the audioCacheSHA256
 * of its track id plus the extension, and total size is capped at maxBytes.
 */
package com.zalvoza.translator.features.listen.audio

import com.zalvoza.translator.services.audio.cache.AudioFileCache
import com.zalvoza.translator.services.audio.cache.audioCacheSHA256

import java.io.File

class ListenAudioCache(
    directory: File,
    maxBytes: Long = DefaultMaxBytes,
    extension: String = "audio",
    nowMillis: () -> Long = System::currentTimeMillis
) : AudioFileCache(
    directory = directory,
    maxBytes = maxBytes,
    fileName = { trackId -> "${trackId.audioCacheSHA256()}.$extension" },
    nowMillis = nowMillis
) {
    companion object {
        /**
         * 300 × 1024 × 1024 = 314,572,800 bytes.
         */
        const val DefaultMaxBytes: Long = 300L * 1024L * 1024L
        /**
         * 24 hours expressed in milliseconds, which is 86,400,000.
         */
        const val DefaultPartialMaxAgeMillis: Long = 24L * 60L * 60L * 1000L
    }
}

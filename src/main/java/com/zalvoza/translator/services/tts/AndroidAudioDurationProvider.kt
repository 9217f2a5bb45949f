/*
 * Reports an audio file's length in seconds, trying the WAV header parser first and falling back
 * to the platform metadata reader; any exception along the way yields null.
 */
package com.zalvoza.translator.services.tts

import android.media.MediaMetadataRetriever
import com.zalvoza.translator.shared.audio.utils.WavAudioDurationParser
import java.io.File

class AndroidAudioDurationProvider : TTSAudioDurationProviding {
    override suspend fun durationSeconds(fileURL: String): Double? = runCatching {
        val file = File(fileURL)
        // The metadata reader runs only when the WAV parser returns null.
        WavAudioDurationParser.durationSeconds(file) ?: MediaMetadataRetriever().run {
            try {
                setDataSource(fileURL)
                // Duration metadata is reported in milliseconds.
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull()?.div(1000.0)
            } finally {
                // Runs in finally so the retriever's native resources are freed even when
                // setDataSource or extraction throws.
                release()
            }
        }
    }.getOrNull()
}

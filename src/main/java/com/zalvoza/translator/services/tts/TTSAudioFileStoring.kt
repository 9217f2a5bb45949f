/*
 * Contract for persisting audio bytes under an item ID, possibly throwing IOException.
 */
package com.zalvoza.translator.services.tts

import java.io.IOException

interface TTSAudioFileStoring {
    @Throws(IOException::class)
    fun storeAudio(data: ByteArray, itemID: String, suggestedFileExtension: String): TTSStoredAudioFile
}

/*
 * Contract for turning audio bytes into processed bytes, possibly throwing
 * CharacterCodingException.
 */
package com.zalvoza.translator.services.tts

import java.nio.charset.CharacterCodingException

interface TTSAudioProcessing {
    @Throws(CharacterCodingException::class)
    fun process(data: ByteArray): ByteArray
}

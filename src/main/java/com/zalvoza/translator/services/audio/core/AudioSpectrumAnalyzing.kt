/*
 * Contract for turning one audio frame into a band-level spectrum snapshot.
 */
package com.zalvoza.translator.services.audio.core

interface AudioSpectrumAnalyzing {
    fun analyze(frame: AudioInputFrame): AudioSpectrumSnapshot
}

/*
 * Contract for a speech dialog engine: configure with initialize, start and cancel dialogs tagged
 * by a generation, receive events through onEvent, and finish with release.
 */
package com.zalvoza.translator.services.recognition

interface FunAsrDialogAdapter {
    var onEvent: ((FunAsrDialogEvent) -> Unit)?
    fun initialize(configuration: FunAsrInitializationConfiguration)
    fun startDialog(configuration: FunAsrDialogConfiguration, generation: Long, audioBuffer: Pcm16RingBuffer)
    fun cancelDialog(generation: Long)
    fun release()
}

/*
 * Holds a parsed response's task ID and sentence, either of which may be null.
 */
package com.zalvoza.translator.services.asr.funasr

import com.zalvoza.translator.services.recognition.FunAsrSentence

data class FunAsrResponseEnvelope(
    val taskID: String?,
    val sentence: FunAsrSentence?,
)

/*
 * Links the item ID whose transcription failed to the server error reported for it.
 */
package com.zalvoza.translator.services.asr

data class ASRTranscriptionFailure(
    val itemID: String,
    val error: ASRServerError,
)

/*
 * Decodes a serialized speech-recognition preview event and turns it into an ASRTranscriptPreview
 * that keeps the stable text and the optional stash apart while also joining them.
 */
package com.zalvoza.translator.services.asr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class TranscriptPreviewPayload(
    @SerialName("event_id") val eventID: String,
    @SerialName("item_id") val itemID: String? = null,
    @SerialName("content_index") val contentIndex: Int,
    val language: String? = null,
    val emotion: String? = null,
    val text: String,
    val stash: String? = null,
) {
    /**
     * The itemID argument is used instead of the decoded itemID, which may be null. Language falls
     * back to defaultLanguage and then to "und", so null and null give "und".
     */
    fun makePreview(
        itemID: String,
        defaultLanguage: String?,
    ): ASRTranscriptPreview {
        return ASRTranscriptPreview(
            // The preview text is the stable text followed by the unstable stash.
            text = text + (stash ?: ""),
            language = language ?: defaultLanguage ?: "und",
            eventID = eventID,
            itemID = itemID,
            contentIndex = contentIndex,
            emotion = emotion,
            stableText = text,
            unstableText = stash,
        )
    }
}

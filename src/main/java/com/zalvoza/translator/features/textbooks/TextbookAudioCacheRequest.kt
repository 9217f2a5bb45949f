/*
 * One audio file to cache, keyed as bizId, dot, lowercased part name.
 */
package com.zalvoza.translator.features.textbooks

data class TextbookAudioCacheRequest(
    val bizId: String,
    val part: TextbookPlaybackPart,
    val url: String,
) {
    val key: String get() = "$bizId.${part.name.lowercase()}"
}

package com.zalvoza.translator.features.textbooks

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun TextbookWord.audioUrl(part: TextbookPlaybackPart): String? {
    val candidate = when (part) {
        TextbookPlaybackPart.Word -> wordAudioUrl
        TextbookPlaybackPart.Example -> exampleAudioUrl
        TextbookPlaybackPart.Combined -> combinedAudioUrl
    }
    // Returns null unless OkHttp can parse the string as an http or https URL.
    return candidate?.takeIf { it.toHttpUrlOrNull() != null }
}

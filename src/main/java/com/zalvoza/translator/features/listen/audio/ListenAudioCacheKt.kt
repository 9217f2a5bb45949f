/*
 * Exposes audioCacheSHA256 under the name sha256Hex.
 */
package com.zalvoza.translator.features.listen.audio

import com.zalvoza.translator.services.audio.cache.audioCacheSHA256

fun String.sha256Hex(): String = this.audioCacheSHA256()

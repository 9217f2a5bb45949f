@file:JvmName("AudioFileCacheKt")

package com.zalvoza.translator.services.audio.cache

import java.io.File
import java.net.URI
import java.security.MessageDigest

/** Opaque cache/store key: the hex SHA-256 of the UTF-8 text. */
internal fun String.audioCacheSHA256(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray(Charsets.UTF_8))
    // The 32 digest bytes become 64 lowercase hex characters.
    return digest.joinToString("") { "%02x".format(it) }
}

/**
 * Cache/store environment identity for a provider. Derived from the endpoint's
 * scheme/host/port alone; the path and query are deliberately excluded, so a
 * scheme/host/port change lands in a fresh directory.
 */
internal fun audioCacheEnvironmentDirectory(root: java.io.File, serviceURL: String?): java.io.File {
    val uri = runCatching { URI(serviceURL.orEmpty()) }.getOrNull()
    val host = uri?.host
    // Missing or malformed service URLs, and ones without a host, collapse
    // into one unconfigured environment.
    val identity = if (uri == null || host == null) "unconfigured" else "${uri.scheme}://$host:${uri.port}"
    // Hashing turns the identity into a single directory name.
    return java.io.File(root, identity.audioCacheSHA256())
}

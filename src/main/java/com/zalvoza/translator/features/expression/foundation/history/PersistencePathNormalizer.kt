/*
 * Makes a path absolute and removes dot segments, falling back to the plain absolute path when
 * conversion throws.
 */
package com.zalvoza.translator.features.expression.foundation.history

import java.io.File

object PersistencePathNormalizer {
    fun normalizedPath(path: String): String {
        return runCatching {
            File(path).toPath().toAbsolutePath().normalize().toString()
        }.getOrElse {
            File(path).absolutePath
        }
    }
}

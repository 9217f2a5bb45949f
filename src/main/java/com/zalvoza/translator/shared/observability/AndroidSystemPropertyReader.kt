/*
 * Reads a named system property, where null means no value.
 */
package com.zalvoza.translator.shared.observability

fun interface AndroidSystemPropertyReader {
    fun read(name: String): String?
}

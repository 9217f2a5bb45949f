/*
 * Holds an optional device serial alongside a trimmed, blank-to-null form of it.
 */
package com.zalvoza.translator.shared.observability

data class AppLogContextSnapshot(
    val deviceSerialNumber: String? = null
) {
    /**
     * Computed once in the class body, so it is left out of equals, copy and toString; for example
     * " AB1 " gives "AB1", and "   " or null gives null.
     */
    val normalizedDeviceSerialNumber: String? = deviceSerialNumber
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
}

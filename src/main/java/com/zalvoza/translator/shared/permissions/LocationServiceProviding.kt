/*
 * Exposes a single flag telling whether location services are enabled.
 */
package com.zalvoza.translator.shared.permissions

interface LocationServiceProviding {
    val isLocationServiceEnabled: Boolean
}

/*
 * Pairs a device address with the integer protocol used to reach it.
 */
package com.zalvoza.translator.services.jieli.connection

data class JieliConnectionRoute(
    val address: String,
    val protocol: Int
)

/*
 * Identifies a deferred command by device, sequence number and payload bytes.
 */
package com.zalvoza.translator.services.jieli.device

internal data class JieliDeferredCommandRequestKey(
    val deviceAddress: String,
    val commandSn: Int,
    val payload: List<Byte>,
)

/*
 * Pairs the RCSP device address with an optional earlier route.
 */
package com.zalvoza.translator.services.jieli.audio

data class JieliAudioRouteLostEvent(
    val rcspDeviceAddress: String,
    val previousRouteDeviceAddress: String?,
)

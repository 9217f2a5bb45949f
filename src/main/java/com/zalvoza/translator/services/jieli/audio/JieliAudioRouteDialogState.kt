/*
 * Holds the three text strings shown by a route dialog.
 */
package com.zalvoza.translator.services.jieli.audio

internal data class JieliAudioRouteDialogState(
    val title: String,
    val message: String,
    val confirmTitle: String,
)

package com.zalvoza.translator.services.jieli.device

/**
 * The connection-loading overlay shown while a readiness run waits for the device; message is its
 * caption.
 */
data class JieliConnectionLoadingOverlayState(
    val message: String,
)

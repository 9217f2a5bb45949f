/*
 * Wraps an injected scan callback so start() runs it and returns its preflight status.
 */
package com.zalvoza.translator.services.jieli.connection

class JieliConnectionLauncher(
    private val scanIfReady: () -> JieliScanPreflightStatus
) {
    fun start(): JieliScanPreflightStatus = scanIfReady()
}

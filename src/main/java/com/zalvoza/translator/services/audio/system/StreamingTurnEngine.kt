/*
 * Start and stop contract for an engine that plays a single streaming turn.
 */
package com.zalvoza.translator.services.audio.system

interface StreamingTurnEngine {
    fun start()
    fun stop()
}

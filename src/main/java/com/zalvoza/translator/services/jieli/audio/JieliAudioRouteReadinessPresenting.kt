/*
 * Contract for checking audio route readiness before proceeding, with or without a prompt.
 */
package com.zalvoza.translator.services.jieli.audio

interface JieliAudioRouteReadinessPresenting {
    val diagnosticState: JieliAudioRouteReadinessState?
        get() = null

    fun canProceed(): Boolean

    fun canProceedSilently(): Boolean
}

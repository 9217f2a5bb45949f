/*
 * Pairs failure diagnostics with a flag marking whether the failure is a route change.
 */
package com.zalvoza.translator.services.audio

data class ResolvedPlaybackEventFailure(
    val diagnostics: AppAudioPlaybackFailureDiagnostics,
    val isRouteChange: Boolean,
)

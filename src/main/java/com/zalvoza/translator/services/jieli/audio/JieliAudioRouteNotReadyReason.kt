package com.zalvoza.translator.services.jieli.audio

/**
 * Per the value docs, an RCSP device comes before any route check, and both come before address
 * comparison.
 */
enum class JieliAudioRouteNotReadyReason {
    /** No RCSP-ready device is available for route comparison. */
    NoRcspReadyDevice,

    /** RCSP is ready, but no active audio output route is selected. */
    NoActiveRoute,

    /** The active audio route points to a different device than the RCSP-ready earbud. */
    RouteMismatch,
}

/*
 * Passes each route-lost event to the interruption handler one at a time, in emission order, until
 * the flow ends or is cancelled.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteLostInterruptionHandler
import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessProvider

internal suspend fun handleRouteLostEvents(
    provider: JieliAudioRouteReadinessProvider,
    audioRouteLostInterruptionHandler: JieliAudioRouteLostInterruptionHandler,
): Unit = provider.routeLostEvents.collect { event ->
    audioRouteLostInterruptionHandler.handleRouteLost(event)
}

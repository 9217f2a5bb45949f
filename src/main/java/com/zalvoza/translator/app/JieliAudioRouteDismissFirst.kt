/*
 * Adapts the audio-route readiness presenter's dismissDialog into a plain () -> Unit callback
 * object.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessPresenter

internal class JieliAudioRouteDismissFirst(
    private val presenter: JieliAudioRouteReadinessPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.dismissDialog()
    }
}

/*
 * A no-argument callback that, when invoked, asks the audio-route readiness presenter to dismiss
 * its dialog.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.audio.JieliAudioRouteReadinessPresenter

internal class JieliAudioRouteDismissSecond(
    private val presenter: JieliAudioRouteReadinessPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.dismissDialog()
    }
}

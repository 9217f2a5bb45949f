/*
 * Cleanup result for a Compose disposable effect that turns the readiness presenter's automatic
 * connection dialog back on and clears its dialog presentation when the effect is disposed.
 */
package com.zalvoza.translator.features.textbooks

import androidx.compose.runtime.DisposableEffectResult
import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenting

public class TextbookListContentDisposable(private val readinessPresenter: JieliDeviceReadinessPresenting?) : DisposableEffectResult {
    public override fun dispose() {
        // Both calls are skipped when no presenter was supplied.
        readinessPresenter?.setAutomaticConnectionDialogEnabled(true)
        readinessPresenter?.setConnectionDialogPresentation(null)
    }
}

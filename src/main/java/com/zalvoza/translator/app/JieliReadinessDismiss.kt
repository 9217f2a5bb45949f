/*
 * Adapts the device readiness presenter's dismissDialog into a plain () -> Unit value for use as a
 * callback.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.device.JieliDeviceReadinessPresenter

internal class JieliReadinessDismiss(
    private val presenter: JieliDeviceReadinessPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.dismissDialog()
    }
}

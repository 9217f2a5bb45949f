/*
 * Adapts the network preflight presenter's dismissDialog into a () -> Unit callback object.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.network.NetworkPreflightPresenter

internal class NetworkPreflightDismissFirst(
    private val presenter: NetworkPreflightPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.dismissDialog()
    }
}

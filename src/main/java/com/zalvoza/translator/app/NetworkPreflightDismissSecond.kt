/*
 * A () -> Unit callback that, when invoked, dismisses the network preflight presenter's dialog.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.network.NetworkPreflightPresenter

internal class NetworkPreflightDismissSecond(
    private val presenter: NetworkPreflightPresenter,
) : () -> Unit {
    override fun invoke() {
        presenter.dismissDialog()
    }
}

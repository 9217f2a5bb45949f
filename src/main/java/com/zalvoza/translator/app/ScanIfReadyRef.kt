package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliScanCoordinator
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus

private class ScanIfReadyRef(
    private val target: JieliScanCoordinator,
) : (Int) -> JieliScanPreflightStatus {
    /**
     * timeoutMillis is passed through unchanged; no range check happens at this point.
     */
    override fun invoke(timeoutMillis: Int): JieliScanPreflightStatus =
        target.scanIfReady(timeoutMillis)
}

package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.JieliScanCoordinator
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus

private class ScanIfReadyRef(
    private val target: JieliScanCoordinator,
) : (Int) -> JieliScanPreflightStatus {
    /**
     * durationSeconds is passed through unchanged; no range check happens at this point.
     */
    override fun invoke(durationSeconds: Int): JieliScanPreflightStatus =
        target.scanIfReady(durationSeconds)
}

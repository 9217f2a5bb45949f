/*
 * Function wrapper around AndroidJieliScanPreflight.currentStatus. Every invocation queries the
 * preflight again and returns that status as is.
 */
package com.zalvoza.translator.app

import com.zalvoza.translator.services.jieli.connection.AndroidJieliScanPreflight
import com.zalvoza.translator.services.jieli.connection.JieliScanPreflightStatus

private class ScanPreflightStatusRef(
    private val target: AndroidJieliScanPreflight,
) : () -> JieliScanPreflightStatus {
    override fun invoke(): JieliScanPreflightStatus = target.currentStatus()
}

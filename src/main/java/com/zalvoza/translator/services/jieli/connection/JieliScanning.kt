/*
 * Starts a scan; a false result is mapped by JieliScanCoordinator to ScanStartFailed.
 */
package com.zalvoza.translator.services.jieli.connection

interface JieliScanning {
    fun startScan(timeoutMillis: Int): Boolean
}

/*
 * Outcome of a preflight check: Passed or the condition that failed.
 */
package com.zalvoza.translator.services.jieli.ota

enum class JieliOtaPreflightResult {
    Passed,
    DeviceDisconnected,
    LowBattery
}

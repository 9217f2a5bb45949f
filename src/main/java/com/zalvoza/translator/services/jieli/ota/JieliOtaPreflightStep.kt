/*
 * Names the two conditions that the preflight check covers.
 */
package com.zalvoza.translator.services.jieli.ota

enum class JieliOtaPreflightStep {
    DeviceConnection,
    Battery
}

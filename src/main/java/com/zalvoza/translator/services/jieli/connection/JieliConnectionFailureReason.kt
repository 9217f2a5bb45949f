/*
 * Categories of connection failure, carried by JieliConnectionEvent.Failed as its reason.
 */
package com.zalvoza.translator.services.jieli.connection

enum class JieliConnectionFailureReason {
    DeviceNotFound,
    ScanStartFailed,
    ConnectionFailed,
    RcspInitFailed,
    SdkError,
}

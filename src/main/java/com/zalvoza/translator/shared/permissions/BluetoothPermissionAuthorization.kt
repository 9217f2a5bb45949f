/*
 * Lists the four states a Bluetooth permission check can report.
 */
package com.zalvoza.translator.shared.permissions

enum class BluetoothPermissionAuthorization {
    NotDetermined,
    Restricted,
    Denied,
    Authorized,
    ;

}

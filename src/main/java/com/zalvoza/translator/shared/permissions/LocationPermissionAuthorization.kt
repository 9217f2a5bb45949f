/*
 * Lists the four states a location permission check can report.
 */
package com.zalvoza.translator.shared.permissions

enum class LocationPermissionAuthorization {
    NotDetermined,
    Restricted,
    Denied,
    Authorized,
    ;

}

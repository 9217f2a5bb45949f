/*
 * Service types a lease can hold; the registry counts each separately.
 */
package com.zalvoza.translator.services.recognition

enum class RecognitionForegroundServiceType {
    ConnectedDevice
}

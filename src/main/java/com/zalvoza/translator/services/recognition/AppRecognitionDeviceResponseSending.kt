package com.zalvoza.translator.services.recognition

/**
 * Sends recognition responses to the device.
 */
interface AppRecognitionDeviceResponseSending {
    /** Send a response result. */
    fun sendRecognitionDeviceResponse(result: AppRecognitionDeviceResponseResult)
}

/*
 * Response sender that discards every response result it is given and returns Unit.
 */
package com.zalvoza.translator.services.recognition

// NoopAppRecognitionDeviceResponseSender 忽略所有设备响应。
object NoopAppRecognitionDeviceResponseSender : AppRecognitionDeviceResponseSending {
    override fun sendRecognitionDeviceResponse(result: AppRecognitionDeviceResponseResult) = Unit
}
